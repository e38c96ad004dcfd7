/*
 * Shows one fixed playlist as a list with player controls and drives a bound AudioService that
 * plays it. The playlist is either built locally from resource arrays or, when those arrays are
 * expandable, obtained from the Audio68894_PlaylistManager service. That service loads, expands
 * and saves the playlist in the background and reports back through broadcasts that the playlist
 * manager receiver turns into calls here. Player broadcasts go to the audio service receiver,
 * which writes into this activity's package-visible fields and methods. Binding and the three
 * receivers are set up in onStart and released in onStop; repeat and shuffle modes persist in
 * shared preferences, and list position and track-info dialog state survive recreation.
 */
package com.garvalix.mp3.sansinternet;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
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
 * Acts as the click listener for the play, pause, previous, next, shuffle and repeat controls
 * wired in onCreate.
 */
public class Audio68894 extends SherlockListActivity
        implements View.OnClickListener {

    static boolean initialized = true;

    // Action bar styling
    private static ActionBarStyler actionBarStyler = new ActionBarStyler();

    // Theme
    int themeId = -1;

    // Player type
    private PlayerType playerType = PlayerType.STREAM;
    
    // Current toast displayed
    private Toast toast = null;

    // Intent receivers
    private Audio68894$AudioServiceReceiver audioServiceReceiver;
    /**
     * Like the other two receivers, created and registered in onStart only while null, and
     * unregistered and nulled in onStop, so each is registered at most once at a time.
     */
    private Audio68894$SetRingtoneReceiver ringtoneReceiver;
    private Audio68894$PlaylistManagerReceiver playlistManagerReceiver;

    // Service binding
    AudioService audioService;
    /**
     * Read together with bindingPending so onStart and playTrack do not bind twice; onStop unbinds
     * when either is set and then clears both.
     */
    boolean serviceBound = false;
    /**
     * Set just before bindService is called, so a repeated onStart before the connection callback
     * arrives does not bind again.
     */
    private boolean bindingPending = false;
    /**
     * Bound cache service; when it is null, the download and delete context actions send intents
     * to AudioCacheService instead of calling it.
     */
    AudioCacheService cacheService;

    // Pending task, cancelled when the activity stops
    private CacheRefreshTask pendingTask;
    
    // Service bindings
    private ServiceConnection audioServiceConnection = new SimpleAudioServiceConnection(this);
    /**
     * Used by onStart to bind the cache service and by onStop to unbind it.
     */
    @SuppressWarnings("unused")
    private ServiceConnection cacheServiceConnection = new CacheServiceConnection2(this);

    // Handler for main thread
    private final Handler handler = new Handler();
    
    // Current playlist
    Playlist playlist;
    /**
     * True when the resource arrays describe a playlist the manager must expand; decides between
     * manager loading and local building in onCreate, and whether onRestart reloads and onStop
     * saves. It is kept in the saved state across recreation.
     */
    private boolean playlistIsExpandable;
    
    // Track loader
    AudioCacheStore trackLoader;

    // Context menu and share options
    private boolean ringtoneEnabled = true;
    /**
     * Each of these flags gates both adding a context-menu entry and acting on it when it is
     * selected.
     */
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * onCreateOptionsMenu reads this flag to decide whether the share action stays in the menu.
     */
    private boolean shuffleIndicatorEnabled = true;

    /**
     * Set when progress was requested before the refresh menu item existed; onCreateOptionsMenu
     * then shows it. It is kept in the saved state.
     */
    private boolean startProgressWhenReady;
    /**
     * When false, onCreateOptionsMenu removes the refresh item and refreshItem stays null.
     */
    private boolean needRefreshAction;
    
    // Rotation information
    private int displayRotation = -1;
    
    // Track info variables   
    boolean showingTrackInfo;
    /**
     * These texts fill the track info dialog (id 2); setTrackInfo writes them and
     * onSaveInstanceState stores them so the dialog can be refilled after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Scroll offset of the info dialog, recorded when it closes or the state is saved, and
     * reapplied after layout in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * Saved as a parcelable, so onCreate can tell that a fetch was running when the previous
     * instance went away.
     */
    AudioItem gettingTrackInfoItem; // if non-null, we're getting the track info
    /**
     * Cancelled by the progress dialog's cancel listener and in onDestroy.
     */
    LoadTask trackInfoTask; // if gettingTrackInfoItem non-null, then this is the task
    /**
     * Inflated when dialog 2 is created and null before that; the posted description update checks
     * it before touching views.
     */
    View trackInfoView;
    /**
     * Compared with a live stream's URI by hasNewBadHtml; an equal URI skips the status page
     * fetch. Saved under LastBad7Html; volatile makes a write from any thread visible to the UI
     * thread.
     */
    volatile String lastBadHtml;
    
    // Set when the activity is retained for a configuration change
    private boolean retainingInstance;
    // Offset of list positions into the playlist
    private int listOffset;
    
    // List state, used with orientation or keyboard changes
    private Parcelable listState;
    
    // Progress
    ProgressIndicator loadingIndicator = new ProgressIndicator(new BlinkVisibilityTask(this));

    // UI elements for current track
    TextView timeCurrent;
    private TextView timeTotal;
    /**
     * Package-visible so the service receiver can reset it; onStop clears it and updateSeekBar
     * looks it up again on every call.
     */
    SeekBar seekBar;
    /**
     * Cleared in onStop and playTrack; updateSeekBar treats null as the cue to reload the title
     * from the service.
     */
    private TextView trackTitleView;

    // Background
    private ImageView backgroundImage;

    // Status text info
    String statusText;

    // Menu items
    private MenuItem refreshItem;

    // True if we need to sync the playlist with the player and
    // start playing a new track once the list is set up
    boolean needsSelectionSync;

    /**
     * Checked in onStart before binding the cache service; onStop clears it.
     */
    boolean cacheServiceBound;

    boolean blinkVisible = false;

    // Pause/play
    private ImageButton playButton;
    /**
     * Both buttons are looked up on first use; when both exist, updatePlayPauseButtons leaves
     * exactly one of them visible.
     */
    private ImageButton pauseButton;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set up content view
        setContentView(R.layout.audio_list);

        // Inflate music controls
        ViewStub musicControlsViewStub = (ViewStub)findViewById(R.id.music_controls);
        // Without the stub nothing is inflated here, and the controls below are simply looked up
        // by id in the main layout.
        if (musicControlsViewStub != null) {
            musicControlsViewStub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated root keeps the id it has in the music_controls
            // layout.
            musicControlsViewStub.setInflatedId(-1);
            View inflatedView = musicControlsViewStub.inflate();
            if (inflatedView == null) {
                // A null inflation result hides the stub.
                musicControlsViewStub.setVisibility(View.GONE);
            } else {
                // Set track title colour
                TextView trackTitle = (TextView)inflatedView.findViewById(R.id.track_title);
                if (trackTitle != null) {
                    try {
                        // A parse failure only skips the colour; the title keeps the colour from
                        // its layout.
                        trackTitle.setTextColor(ColorParser.parse("#bebebe"));
                    } catch (IllegalArgumentException ex) {
                        // Ignore
                    }
                }
            }
        }

        // Set up play and pause
        if (playButton == null) {
            // Each control is wired only if its view exists, so a layout without some controls
            // still works.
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

        // Set up previous and next buttons
        ImageButton imageButton = (ImageButton)findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton)findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        // Set up shuffle box
        View view = (View)findViewById(R.id.indicator_shuffle_box);
        if (view != null) {
            view.setOnClickListener(this);
        }

        // Set up repeat box
        view = (View)findViewById(R.id.indicator_repeat_box);
        if (view != null) {
            view.setOnClickListener(this);
        }

        // Get theme
        if (themeId == -1) {
            // -1 marks the theme as not yet looked up, so the lookup runs once per instance.
            themeId = ActivityHelper.getThemeId(this);
        }

        // Set up action bar
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // Set up action bar style
            ActivityHelper.styleActionBar(actionBar, actionBarStyler.getStyle(this, "classic"));
            int currentThemeId = themeId;
        }

        // Register the TrackListView for Context menu
        ListView listView = getListView();
        // Long-pressing a row then calls onCreateContextMenu for it.
        registerForContextMenu(listView);

        // Set up background image
        backgroundImage = (ImageView)findViewById(R.id.background_image);
        if (backgroundImage != null) {
            ImageBinder.setImage(backgroundImage, getResources(), R.drawable.audio68894_background_image);
        }

        // Set up background frosting color
        View frosting = findViewById(R.id.background_frosting);
        if (frosting != null) {
            frosting.setBackgroundColor(0x7F333333); // semi-transparent grey
        }

        // Becomes true when the previous instance was showing the info dialog or fetching for it.
        boolean tryToGetTrackInfo = false;

        // See if we were saved while showing or getting track info
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // A dialog that was showing needs its data again, so the flag starts equal to
            // showingTrackInfo.
            tryToGetTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            String text = "got mLastBad7Html: " + lastBadHtml;
            
            // A saved item means a fetch was still in progress when the previous instance saved
            // its state.
            gettingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackInfoItem != null) {
                tryToGetTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            // Missing key means the dialog was not showing, so it reopens scrolled to the top.
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // Puts the last status line back on screen before any service broadcast arrives.
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            // Used only on the still-loading path below, since the other path recomputes it.
            playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Cleared on every creation, so restoreListState starts no playback unless the flag is set
        // again later.
        needsSelectionSync = false;
        
        // See if playlist manager is still loading a playlist
        boolean isLoading = Audio68894_PlaylistManager.isLoading(this);
        // While the manager is still loading, its PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast
        // will install the playlist, so nothing is built or requested here.
        if (!isLoading) {
            // See if playlist is expandable
            playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio68894_track_types, R.array.Audio68894_track_files);
            // Expandable playlists come from the manager: the saved copy is requested, and the
            // manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, the latter making the
            // receiver call expandPlaylist.
            if (playlistIsExpandable) {
                // If we have arrays to expand, allow manual refresh
                needRefreshAction = true;

                // Expand if older than 24 hours
                long maxAgeMilliSecs = 24*60*60*1000;

                // Use a max age of zero if track info is being shown or fetched
                if (!showingTrackInfo && !tryToGetTrackInfo) {
                    // 24*60*60*1000 is 86,400,000 ms, one day.
                    loadPlaylist(maxAgeMilliSecs);
                } else {
                    loadPlaylist(0);
                }
            } else {
                // Expand locally
                playlist = new PlaylistExpander(this)

                    // Path, if necessary
                    .setPath("Audio68894/playlist_488280_503402_68894")

                    // Do the expansion
                    .setResources(this, R.array.Audio68894_track_files, 
                             R.array.Audio68894_track_titles, 
                             R.array.Audio68894_track_descriptions, 
                             R.array.Audio68894_track_types)

                    .setOrder(PlaylistOrder.AUTOMATIC)
                    .setPlaylistMode(getPlaylistMode())
                    .setRepeatMode(getRepeatMode())

                    // Set up the context
                    .setOwner(getClass().getName())

                    // Return the resulting playlist
                    .build();

                // Restore saved playlist position and scroll state
                restoreListState(listView);
            }

        } else {
            // A fresh start recomputes expandability; a recreation keeps the values restored from
            // the bundle above.
            if (savedInstanceState == null) {
                // See if playlist is expandable
                playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio68894_track_types, R.array.Audio68894_track_files);
                needRefreshAction = playlistIsExpandable;
            }
            if (Audio68894_PlaylistManager.isExpanding(this)) {
                // Puts the refresh spinner back if an expansion was already running;
                // showProgressAction defers it until the menu exists.
                showProgressAction();
            }
        }

        // Set up stream volume control
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Set up lifecycle callback helper
        ActivityLifecycleHelper.onCreate(this, (LinearLayout)findViewById(R.id.contentLayout));

        // Set up styling helper
        AppStyler.apply(this);
        
        // Get display rotation
        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            // displayRotation stays -1 when no display is returned.
            displayRotation = display.getRotation();
        }
    }

    /** Sets up the list adapter and restores the list position. */
    void restoreListState(ListView listView) {

        // With a null list the playlist is not installed at all; callers pass getListView().
        if (listView != null) {
            // Set list adapters
            if (getListAdapter() == null) {
                // The adapter is created once; later calls hand the new playlist to the same
                // adapter, so a reloaded playlist keeps the existing list wiring.
                setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_audio68894));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter)getListAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // Restore old playlist position and scroll
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                // Row index and pixel offset written by saveListState; 0 and 0 scroll to the top
                // when nothing was saved.
                int index = preferences.getInt("listIndex", 0);
                int top = preferences.getInt("listTop", 0);
                getListView().setSelectionFromTop(index, top); 
            }

            // If a sync with the player was requested, start playing the first
            // item when the player is stopped, or paused on another playlist
            if (needsSelectionSync && playlist != null && audioService != null) {

                // See if player is playing our playlist
                boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                // Example: service stopped, play track 0; paused on this playlist, stay paused;
                // paused on another playlist, play track 0; playing anything, leave it.
                if (audioService.isStopped() || (audioService.isPaused() && !playingThisPlaylist)) {
                    playTrack(0);
                }
                // Cleared only once the check could run, so a request made before the service is
                // bound waits for a later call.
                needsSelectionSync = false;
            }
        }
    }

    /**
     * Lets the service use the given playlist, selecting in it the track
     * that the service is currently on.
     */
    void syncWithServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without a service or a new playlist.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service's playlist matches the activity's current one, no index is
                // copied and only the player state is mirrored below.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        // A service on some other playlist is left alone and is not switched to
                        // the new one.
                        return;
                    }
                    int currentTrackIndex = servicePlaylist.getCurrentIndex();
                    // The service's own index is used only if it points at the item the service is
                    // actually playing; otherwise the item is searched for.
                    if (currentTrackIndex == -1
                            || !AudioItem.isSame(servicePlaylist.getItem(currentTrackIndex), audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            // Find the current track by identity, then by URI
                            currentTrackIndex = newPlaylist.indexOf(audioItem);
                            if (currentTrackIndex == -1) {
                                currentTrackIndex = newPlaylist.indexOfUri(audioItem.getUri());
                            }
                        } else {
                            currentTrackIndex = -1;
                        }
                    }
                    // -1 or an out-of-range index leaves the new playlist's own current index in
                    // place.
                    if (newPlaylist.isValidIndex(currentTrackIndex)) {
                        newPlaylist.setCurrentIndex(currentTrackIndex);
                    }
                }

                // Mirror service state
                newPlaylist.setPlayerState(audioService.getState());
            }
            // Reached when the service has no playlist, a matching one, or the same playlist; in
            // each case it adopts the new one.
            audioService.setPlaylist(newPlaylist);
            audioService.syncPlaylist();
        }
    }

    /**
     * Updates the shuffle indicator.
     * @param playlistMode
     */
    void updateShuffleIndicator(PlaylistMode playlistMode) {
        ImageView imageView = (ImageView)findViewById(R.id.indicator_shuffle);                
        if (imageView != null) {
            // Any mode other than SHUFFLE shows the off icon.
            switch (playlistMode) {
            case SEQUENTIAL:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
                break;
            case SHUFFLE:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_on));
                break;
            default:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
                break;
            }
        }
    }

    /**
     * Sets the given playlist mode.
     * @param playlistMode the playlist mode to use
     * @param optionalString optional string to display in a toast
     */
    private void setPlaylistMode(PlaylistMode playlistMode, String optionalString) {
        // Update current playlist
        if (playlist != null) {
            playlist.setPlaylistMode(playlistMode);
            if (playlistMode == PlaylistMode.SHUFFLE) {
                // Turning shuffle on reshuffles the activity's playlist on every call; turning it
                // off only changes the mode.
                playlist.shuffle();
            }
        }

        // Update service playlist, if different
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.setPlaylistMode(playlistMode);
            if (playlistMode == PlaylistMode.SHUFFLE) {
                // The service's playlist is shuffled only when there is no local playlist or its
                // order differs from the local one; with the same order it is left as it is.
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }

        // Update indicator
        updateShuffleIndicator(playlistMode);

        // Save playlist mode
        SharedPreferences sharedPreferences = getSharedPreferences("com.garvalix.mp3.sansinternet.AudioActivity", MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                // Stored by enum name in the preferences file that getPlaylistMode reads, so the
                // choice persists; commit writes synchronously.
                editor.putString("PLAYLIST_MODE", playlistMode.name());
                editor.commit();
            }
        }

        // Menu selections pass null and get no toast; the shuffle box passes the on or off
        // message.
        if (optionalString != null && optionalString.length() > 0) {
            showToast(optionalString);
        }
    }

    /**
     * Updates the repeat indicator.
     * @param repeatMode
     */
    void updateRepeatIndicator(RepeatMode repeatMode) {
        ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            // Unknown modes show the off icon, like OFF.
            switch (repeatMode) {
            case OFF:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
                break;
            case ONE_TRACK:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_one));
                break;
            case ALL_TRACKS:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_all));
                break;
            default:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
                break;
            }
        }
    }

    /**
     * Sets the given repeat mode.
     * @param repeatMode the repeat mode
     * @param optionalString optional string to show in a toast
     */
    private void setRepeatMode(RepeatMode repeatMode, String optionalString) {
        // The service and the local playlist are updated independently, and either may be null.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.setRepeatMode(repeatMode);
        }

        // Set repeat indicator
        updateRepeatIndicator(repeatMode);

        // Save repeat mode
        SharedPreferences sharedPreferences = getSharedPreferences("com.garvalix.mp3.sansinternet.AudioActivity", MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                // Same file and enum-name format that getRepeatMode reads back.
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (optionalString != null && optionalString.length() > 0) {
            showToast(optionalString);
        }
    }
    
    /**
     * Updates play and pause buttons.
     */
    void updatePlayPauseButtons(boolean isPlaying) {
        boolean showPause = false;
        // Pause is shown only while playing and while the service holds this activity's playlist;
        // a service playing another playlist leaves play visible here.
        if (isPlaying && isPlayingPlaylist()) {
            showPause = true;
        }
        
        // Update play button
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
        
        // Update pause button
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

    /** Returns true if the URL is non-null and differs from the last bad one. */
    private boolean hasNewBadHtml(String url) {
        boolean result = false;
        // Example: stored URL null and url set gives true; url equal to the stored one gives
        // false; a null url gives false.
        if (url != null && !url.equals(lastBadHtml)) {
            result = true;
        }
        
        return result;
    }

    /** Returns true if a cached file exists for the given URI. */
    boolean isCached(String uri) {
        // The file path is only asked for once the service is bound and the URI is non-empty,
        // because the checks short-circuit in order.
        return cacheService != null && uri != null && uri.length() > 0
                && new File(cacheService.getFilePath(uri)).exists();
    }
    
    /**
     * Plays the item at a playlist index. The playlist index moves first, then the same position
     * fetches the adapter row; a null row stops there with the playlist index already moved. The
     * service is handed this playlist before the play intent, so TRACK_INDEX refers to it.
     */
    void playTrack(int position) {
        // Select this item in the playlist
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        // getListAdapter() must be set, or this call throws.
        AudioItem audioItem = (AudioItem)getListAdapter().getItem(position);
        if (audioItem == null) {
            return;
        }

        // Start the audio play service, if possible, then bind to it for control
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.syncPlaylist();
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.garvalix.mp3.sansinternet.extra.TRACK_INDEX", position);
            startService(intent);
            // Clearing the cached title view makes the next updateSeekBar reload the title from
            // the service.
            trackTitleView = null;
            // If the activity is not marked bound it binds here with the play intent; otherwise
            // the seek bar is refreshed at once.
            if (!serviceBound) {
                bindingPending = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }
    
    /** Shows a toast message with the given string. */
    private void showToast(String value) {
        if (value != null && value.length() > 0) {
            // One Toast is reused, so a new message replaces the text of the one on screen instead
            // of queuing another.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(value);
                toast.show();
            }
        }
    }

    /** Gets ringtone type name */
    private String getRingtoneTypeName(int ringtoneType) {
        String ringtoneTypeName;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                ringtoneTypeName = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                ringtoneTypeName = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                ringtoneTypeName = getString(R.string.alarm_sound);
                break;

            default:
                // Only the three RingtoneManager types are valid; any other value throws.
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return ringtoneTypeName;
    }
    
    /** Sets total time string. */
    private void setTimeTotal(String time) {
        if (timeTotal == null) {
            timeTotal = (TextView)findViewById(R.id.time_total);
        }
        if (timeTotal != null) {
            timeTotal.setText(time);
        }
    }

    /** Sets current time string. */
    final void setTimeCurrent(String time) {
        // The view is found on first use and kept afterwards.
        if (timeCurrent == null) {
            timeCurrent = (TextView)findViewById(R.id.time_current);
        }
        if (timeCurrent != null) {
            timeCurrent.setText(time);
        }
    }

    /** Expands the playlist asynchronously. */
    final void expandPlaylist() {
        // Expand playlist using separate service
        Intent intent = new Intent("com.garvalix.mp3.sansinternet.Audio68894.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio68894_PlaylistManager.class);
       		
        // Build the playlist to hand to the PlaylistManager
        Playlist newPlaylist = new PlaylistExpander(this)

            // Path, if necessary
            .setPath("Audio68894/playlist_488280_503402_68894")

            .setOrder(PlaylistOrder.AUTOMATIC)
            .setPlaylistMode(getPlaylistMode())
            .setRepeatMode(getRepeatMode())

            // Set up the context
            .setOwner(getClass().getName())

            // Return the playlist
            .build();

        // The manager takes the playlist from its static current-playlist slot, so the slot is
        // filled before the intent starts the service.
        if (newPlaylist != null) {
            // Set new playlist for the PlaylistManager service to expand in background
            Audio68894_PlaylistManager.setCurrentPlaylist(newPlaylist);

            // Signal PlaylistManager to expand it and save it, sending back a
            // PLAYLIST_EXPANDED broadcast.
            intent.putExtra("com.garvalix.mp3.sansinternet.PlaylistManager.extra.FILES_RES_ID", R.array.Audio68894_track_files);
            intent.putExtra("com.garvalix.mp3.sansinternet.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio68894_track_titles);
            intent.putExtra("com.garvalix.mp3.sansinternet.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio68894_track_descriptions);
            intent.putExtra("com.garvalix.mp3.sansinternet.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio68894_track_types);
            intent.putExtra("com.garvalix.mp3.sansinternet.PlaylistManager.extra.FILENAME", "Audio68894_playlist.json");
            // Same file name that loadPlaylist and savePlaylist use.
            intent.putExtra("com.garvalix.mp3.sansinternet.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
            startService(intent);

            // Show progress while expanding
            showProgressAction();
        } else {
            // If no playlist could be built, the user is told and the list is still set up with
            // whatever playlist is current.
            Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
            restoreListState(getListView());
        }
    }

    /**
     * Stores the text in statusText even when the view is missing, so onSaveInstanceState and the
     * receivers' no-track comparisons always see the latest value.
     */
    final void setTrackTitle(String statusText) {
        this.statusText = statusText;

        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(statusText);
        }
    }

    final RepeatMode getRepeatMode() {
        RepeatMode repeatMode = null;
        
        SharedPreferences preferences = getSharedPreferences("com.garvalix.mp3.sansinternet.AudioActivity", MODE_PRIVATE);
        if (preferences != null) {
            // The saved enum name is read back, defaulting to OFF when nothing was saved; a stored
            // name that is not a RepeatMode constant makes valueOf throw.
            repeatMode = RepeatMode.valueOf(preferences.getString("REPEAT_MODE", RepeatMode.OFF.name()));
        }
        
        // Fallback order when no mode was read: local playlist, then service, then OFF.
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.getRepeatMode();
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = RepeatMode.OFF;
            }
        }
        
        return repeatMode;
    }

    final PlaylistMode getPlaylistMode() {
        PlaylistMode playlistMode = null;
        SharedPreferences preferences = getSharedPreferences("com.garvalix.mp3.sansinternet.AudioActivity", MODE_PRIVATE);
        if (preferences != null) {
            // Same scheme as getRepeatMode, defaulting to SEQUENTIAL.
            playlistMode = PlaylistMode.valueOf(preferences.getString("PLAYLIST_MODE", PlaylistMode.SEQUENTIAL.name()));
        }
        
        if (playlistMode == null) {
            if (playlist != null) {
                playlistMode = playlist.getPlaylistMode();
            } else if (audioService != null) {
                playlistMode = audioService.getPlaylistMode();
            } else {
                playlistMode = PlaylistMode.SEQUENTIAL;
            }
        }
        
        return playlistMode;
    }

    /* Save state of the view */
    private void saveListState() {
        int index = getListView().getFirstVisiblePosition();
        View v = getListView().getChildAt(0);
        // First visible row and its pixel offset from the top; an empty list records an offset of
        // 0.
        int top = (v == null) ? 0 : v.getTop();

        // Save the list state
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                // Save playlist position and scroll
                editor.putInt("listIndex", index);
                editor.putInt("listTop", top);

                // Save playlist state
                if (playlist != null) {
                    // Player state and current index are stored next to the scroll position in the
                    // activity's own preferences.
                    editor.putString("playerState", playlist.getPlayerState().name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }

                editor.commit();
            }
        }
    }

    final boolean isPlayingPlaylist() {
        // True only when bound and the service holds the same playlist as this screen; the
        // receivers and the previous and next buttons depend on it.
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /** Returns true if device has telephony capabilities */
    private boolean hasTelephony() {
        boolean hasTelephony;
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        
        if (telephonyManager != null) {
            // PHONE_TYPE_NONE means the device has no voice radio; without a TelephonyManager the
            // device is assumed to have one, which keeps the ringtone entry shown.
            hasTelephony = (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        } else {
            // Just assume it has telephony
            hasTelephony = true;
        }

        return hasTelephony;
    }
    
    /** Creates a share intent. */
    private Intent createShareIntent() {
        String text = "";

        // If we have an audio track
        if (audioService != null && audioService.isPrepared()) {

            // Use the service's track title
            String trackTitle = audioService.getNowPlayingText();
            // The no-track placeholder is not shared as a title.
            if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                text = getString(R.string.listening_to, trackTitle);
            }

            // Append the item's link
            AudioItem audioItem = audioService.getCurrentItem();
            // Only remote items get their URI appended.
            if (audioItem != null && audioItem.isRemote()) {
                if (text.length() > 0) {
                    text += " ";
                }
                text += audioItem.getUri();
            }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
            // Use the current playlist item
            text = buildTrackDescription(playlist.getCurrentItem());
        }

        // Example: a prepared service on a local item whose title is the no-track text gives an
        // empty text, so the app name is shared instead.
        if (text.length() == 0) {
            // Get app name
            String appName = ActivityHelper.getAppName(Audio68894.this, themeId);
            text = getString(R.string.listening_to, appName);
        }

        // Create a text sharing intent
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");

        shareIntent.putExtra(Intent.EXTRA_TEXT, text);
        
        return shareIntent;
    }

    /** Builds a track description. */
    private String buildTrackDescription(AudioItem audioItem) {
        String trackDescription;

        if (audioItem != null) {
            trackDescription = audioItem.getTitle();
            // An item without a title is described by its URI alone, or by an empty string if the
            // URI is also missing.
            if (trackDescription != null && trackDescription.length() > 0) {
                String trackTitle = audioItem.getTrackTitle();
                String trackAlbum = audioItem.getAlbum();
                String trackArtist = audioItem.getArtist();

                boolean hasTitle = (trackTitle != null && trackTitle.length() > 0);
                boolean hasAlbum = (trackAlbum != null && trackAlbum.length() > 0);
                boolean hasArtist = (trackArtist != null && trackArtist.length() > 0);

                // If there are title, album, or artist, append them to description
                if (hasTitle || hasAlbum || hasArtist) {
                    // Example: title Intro, track title Song, artist Band, no album gives Intro
                    // (Song, Band); a remote item then gets a space and its URI appended.
                    trackDescription += " (";
                    if (hasTitle) {
                        trackDescription += trackTitle;
                        if (hasAlbum) {
                            trackDescription += ", " + trackAlbum;
                        }
                        if (hasArtist) {
                            trackDescription += ", " + trackArtist;
                        }
                    } else if (hasAlbum) {
                        trackDescription += trackAlbum;
                        if (hasArtist) {
                            trackDescription += ", " + trackArtist;
                        }
                    } else if (hasArtist) {
                        trackDescription += trackArtist;
                    }
                    trackDescription += ")";
                }

                // Append the link
                if (audioItem.isRemote()) {
                    if (trackDescription.length() > 0) {
                        trackDescription += " ";
                    }
                    trackDescription += audioItem.getUri();
                }
            } else {
                // Use the URI if there is no track description
                trackDescription = audioItem.getUri();
                if (trackDescription == null || trackDescription.length() <= 0) {
                    trackDescription = "";
                }
            }
        } else {
            trackDescription = "";
        }

        // Every path, even a null item, ends in the listening_to format string.
        return getString(R.string.listening_to, trackDescription);
    }

    /** Sets up to set ringtone */
    private void startSetRingtone(int position, int ringtoneType) {
        final String externalStorageState = Environment.getExternalStorageState();

        // Setting a sound needs mounted external storage; otherwise a toast names the sound type
        // that could not be set.
        if (Environment.MEDIA_MOUNTED.equals(externalStorageState)) {
            if (playlist != null) {
                AudioItem audioItem = null;
                // An invalid position leaves the item null and shows the could-not-get-item toast
                // instead of throwing.
                if (playlist.isValidIndex(position)) {
                    audioItem = playlist.getItem(position);
                }
                if (audioItem != null) {
                    // Live streams are refused with a toast naming the sound type.
                    if (audioItem.getType().isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        // Can't set ringtone if they have no telephony service
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // The ringtone service gets the item, the playlist folder and the type;
                        // its result comes back to the ringtone receiver.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.garvalix.mp3.sansinternet.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.garvalix.mp3.sansinternet.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
                        intent.putExtra("com.garvalix.mp3.sansinternet.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String message = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Shows progress action view.
     */
    private void showProgressAction() {
        // refreshItem exists only after onCreateOptionsMenu has run with refresh enabled; before
        // that the request is remembered in startProgressWhenReady.
        if (refreshItem != null) {
            // Actually show it now
            refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
            startProgressWhenReady = false;
        } else {
            // Start it later when the menu is created
            startProgressWhenReady = true;
        }
    }

    /**
     * Hides progress action view.
     */
    final void hideProgressAction() {
        if (refreshItem != null) {
            refreshItem.setActionView(null);
        }
        // Clearing the flag as well cancels a deferred request.
        startProgressWhenReady = false;
    }

    @Override
    public void onBackPressed() {
        ActivityLifecycleHelper.onBackPressed(this);

        super.onBackPressed();
    }

    // Update the SeekBar, and initialize controls
    final void updateSeekBar() {
        // Looked up on every call, because onStop clears the field.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Disabled while unbound or while the service holds another playlist, so dragging
            // cannot seek a track of another playlist.
            if (audioService == null || !isPlayingPlaylist()) {
                seekBar.setEnabled(false);
            } else {
                seekBar.setEnabled(true);

                // Before the service is prepared, duration and position are not read and the bar
                // sits at 0.
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // A null title view, as left by playTrack and onStop, is the cue to reload the
                    // title from the service.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int pos = audioService.getPosition();
                    // -1 from the service means no known position and is shown as 0:00; the same
                    // holds for the duration below.
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setTimeCurrent(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(0);
                        setTimeCurrent("0:00");
                    }

                    int dur = audioService.getDuration();
                    if (dur != -1) {
                        setTimeTotal(TimeFormatter.format(dur));
                    } else {
                        setTimeTotal("0:00");
                    }

                    // Start the seekbar progress update
                    if (audioService.isPlaying()) {
                        // progressUpdater calls this method again after 1000 ms, giving a
                        // once-a-second refresh loop that ends as soon as a call finds the service
                        // not playing, not prepared or on another playlist.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // Set up SeekBar listeners
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    // A new listener replaces the old one on every call; it keeps only the last
                    // progress value and seeks once, when the finger lifts.
                    int progressChanged = 0;

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // setProgress calls from code also report here, so releasing without
                        // dragging seeks to the last value set.
                        progressChanged = progress; 
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        if (audioService != null) {
                            audioService.seekTo(progressChanged);
                        }
                    }
                });

                // Update music buttons state
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /* Progress seekbar updater and viewer */
    Runnable progressUpdater = new Runnable () {
        @Override
        public void run () {
            // Runs on the seek bar's thread because it is posted through the seek bar.
            updateSeekBar();
        }
    };

    /* Save playlist to internal storage */
    final void savePlaylist() {
        // Save playlist using separate service
        Intent intent = new Intent("com.garvalix.mp3.sansinternet.Audio68894.PlaylistManager.action.SAVE",
                null, this, Audio68894_PlaylistManager.class);
        intent.putExtra("com.garvalix.mp3.sansinternet.PlaylistManager.extra.FILENAME", "Audio68894_playlist.json");
        // The manager reads the playlist from its static slot, filled just before the SAVE intent
        // starts it; it answers with PLAYLIST_SAVED.
        Audio68894_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View view) {

        if (view != null) {
            switch (view.getId()) {
            // Play hands the service this screen's playlist and resumes at its current index, or
            // track 0 without a playlist.
            case R.id.play:
                if (audioService != null) {
                    // Give the service our playlist
                    audioService.setPlaylist(playlist);
                    audioService.syncPlaylist();
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.garvalix.mp3.sansinternet.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.garvalix.mp3.sansinternet.extra.PLAYER_TYPE", 0);
                    startService(intent);
                }
                break;
                
            // Pause and stop only send the action to the service and leave the playlist as it is.
            case R.id.pause:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
                
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            case R.id.prev:
                // When the service plays this playlist, the service moves; otherwise only the
                // local selection moves and the list redraws, without starting playback.
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    // Move the playlist to the previous track
                    playlist.moveToPrevious();

                    // Update list adapter
                    BaseAdapter adapter = (BaseAdapter)getListAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();                    
                }
                break;

            case R.id.next:
                // Same routing as previous, advancing with a manual reason when only the local
                // playlist moves.
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    // Move the playlist to the next track
                    playlist.moveToNext(AdvanceReason.MANUAL);

                    // Update list adapter
                    BaseAdapter adapter = (BaseAdapter)getListAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();                    
                }
                break;

            case R.id.indicator_shuffle_box:
                // Toggles between the two modes, with a toast naming the new state.
                if (getPlaylistMode() == PlaylistMode.SEQUENTIAL) {
                    setPlaylistMode(PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;

            case R.id.indicator_repeat_box:
                RepeatMode repeatMode = getRepeatMode();
                // Each tap steps OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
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
                }
                break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        // The item id carries the list row, as set in onCreateContextMenu, and the group id
        // carries the action.
        int position = item.getItemId();

        // An id of -1 is not a row, so the item goes to the superclass.
        if (position != -1) {
            // The menu item ID holds the list position
            position += listOffset;

            // Group numbers are the action codes used when the menu was built; unknown groups go
            // to the superclass.
            switch (item.getGroupId()) {

            case 1: {
                if (ringtoneEnabled) {
                    // Set the ringtone for the selected item
                    startSetRingtone(position, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2: {
                if (notificationEnabled) {
                    // Set the notification sound for the selected item
                    startSetRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3: {
                if (alarmEnabled) {
                    // Set the alarm sound for the selected item
                    startSetRingtone(position, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            case 4: {
                if (shareEnabled) {
                    // Share the selected item
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            // Create a text sharing intent
                            String trackDescription = buildTrackDescription(audioItem);
                            String text = trackDescription;
                            // An empty description falls back to naming the app.
                            if (trackDescription.length() == 0) {
                                text = getString(R.string.listening_to, ActivityHelper.getAppName(Audio68894.this, themeId));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    // Start activity to share it
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            } 

            case 6: {
                // Show the track info for the selected item
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);                                                        
                    if (audioItem != null) {
                        audioItem.getType().isLiveStream();
                        // Dialog 3 is the progress dialog; onPrepareDialog starts the fetch for
                        // this item and replaces the dialog with the info dialog when done.
                        gettingTrackInfoItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            }

            case 11: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);                                                        
                    // Only downloadable, non-live items; with the cache service bound the call is
                    // direct, otherwise an intent starts the service with the URI and the autoplay
                    // flag.
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.getType().isLiveStream()) {
                        // Download and play when done
                        if (cacheService != null) {
                            // Group 11 downloads and then plays; group 12 below only downloads.
                            boolean autoplay = true;
                            cacheService.startDownload(audioItem.getUri(), false, autoplay);
                        } else {
                            Intent intent = new Intent("com.garvalix.mp3.sansinternet.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.garvalix.mp3.sansinternet.extra.FROM_URI", audioItem.getUri());
                            intent.putExtra("com.garvalix.mp3.sansinternet.extra.AUTOPLAY", true);
                            startService(intent);
                        }
                    }
                }
                break;
            }

            case 12: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);                                                        
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.getType().isLiveStream()) {
                        // Download the item without autoplaying
                        if (cacheService != null) {
                            boolean autoplay = false;
                            cacheService.startDownload(audioItem.getUri(), false, autoplay);
                        } else {
                            Intent intent = new Intent("com.garvalix.mp3.sansinternet.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.garvalix.mp3.sansinternet.extra.FROM_URI", audioItem.getUri());
                            intent.putExtra("com.garvalix.mp3.sansinternet.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            }

            case 13: {
                // Cancelling needs the bound cache service; without it this group does nothing.
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);                                                        
                    if (audioItem != null) {
                        // Cancel the item's download
                        cacheService.cancelDownload(audioItem.getUri());
                    }
                }
                break;
            }

            // Groups 14 and 15 both play the selected item.
            case 14: {
                // Play the selected item
                playTrack(position);                    
                break;
            }

            case 15: {
                // Play the selected item
                playTrack(position);
                break;
            }

            case 16: {
                // Pause the selected item, if it is the current one
                if (audioService != null && playlist != null) {
                    // Pause and stop act only when the service is on this playlist and the row is
                    // its current track.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.syncPlaylist();
                        audioService.setAutoResume(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                }
                break;
            }

            case 17: {
                // Stop the selected item, if it is the current one
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.syncPlaylist();
                        audioService.setAutoResume(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                }
                break;
            }

            case 18: {
                // Reset the position of the selected item
                if (audioService != null && playlist != null) {
                    boolean updated = false;
                    // For the playing track the player also seeks to 0; in both branches the
                    // cached progress for the item's URI is reset when the cache service is bound.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.syncPlaylist();
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getItemUri(position), 0);
                        }
                        updated = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getItemUri(position), 0);
                        updated = true;
                    }
                    // The list is redrawn only after a change, so the row's progress display
                    // updates at once.
                    if (updated) {
                        // Redraw progress immediately
                        BaseAdapter adapter = (BaseAdapter)getListAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }

            case 19: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);                                                        
                    if (audioItem != null) {
                        if (cacheService != null) {
                            // Delete the item's cached file
                            cacheService.deleteItem(audioItem.getUri());
                        } else {
                            Intent intent = new Intent("com.garvalix.mp3.sansinternet.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.garvalix.mp3.sansinternet.extra.FROM_URI", audioItem.getUri());
                            startService(intent);
                        }
                    }
                }
                break;
            }

            default: {
                return super.onContextItemSelected(item);
            }
            }
        } else {
            return super.onContextItemSelected(item);
        }
        
        // Every handled group returns true, even when its enable flag or checks kept the action
        // from running.
        return true;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        AdapterView.AdapterContextMenuInfo advancedMenuInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;
        // Item ids store the raw row and onContextItemSelected adds listOffset again, so both
        // sides must use the same offset.
        int playlistPosition = advancedMenuInfo.position + listOffset;

        // If we have the selected item
        if (playlist != null && playlist.isValidIndex(playlistPosition)) {
            AudioItem audioItem = playlist.getItem(playlistPosition);  
            // With an invalid index no header or entries are added.
            if (audioItem != null) {
                // Use its name in the context menu
                menu.setHeaderTitle(audioItem.getTitle());

                // Show track information
                menu.add(6, advancedMenuInfo.position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Show ringtone options
            if (ringtoneEnabled && hasTelephony()) {
                // The ringtone entry also needs telephony; notification and alarm entries do not.
                menu.add(1, advancedMenuInfo.position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, advancedMenuInfo.position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, advancedMenuInfo.position, 0, R.string.audio_context_menu_alarm_sound);
            }

            // Show share link options
            if (shareEnabled) {
                menu.add(4, advancedMenuInfo.position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /* Creates dialogs displayed by the activity */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
        case 0:
            dialog = DialogFactory.create(this);        
            break;

            // Starting to get track info
        case 3:
            // Indeterminate spinner shown while the fetch runs; cancelling it cancels the task and
            // clears the item, so onSaveInstanceState stops recording a fetch.
            ProgressDialog progressDialog = new ProgressDialog(this);

            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                    }
                    gettingTrackInfoItem = null;
                }
            });
            dialog = progressDialog;
            break;

            // Track info
        case 2:
            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            LayoutInflater inflater = LayoutInflater.from(this);
            // Inflated once per created dialog and kept in trackInfoView, which onPrepareDialog
            // fills.
            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

            builder.setTitle(R.string.track_info_dialog_title)
                .setView(trackInfoView)

                // Add the buttons
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // OK and cancel both record the scroll position and remove the dialog, so
                        // the next showDialog(2) builds a fresh view.
                        Audio68894.this.showingTrackInfo = false;
                        if (trackInfoView != null) {
                            ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                trackInfoScrollY = scrollView.getScrollY();
                            }
                        }

                        removeDialog(2);
                    }
                })

                // Set up Dismiss handler
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Audio68894.this.showingTrackInfo = false;                    
                        if (trackInfoView != null) {
                            ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                trackInfoScrollY = scrollView.getScrollY();
                            }
                        }
                        removeDialog(2);
                    }
                });

            // Create the AlertDialog object and return it
            dialog = builder.create();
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
        
        // Show share action if enabled
        if (shuffleIndicatorEnabled) {
            // Prepare a share menu action
            MenuItem shareItem = (MenuItem)menu.findItem(R.id.share);
            // The share intent is built once here from the current track and is not refreshed
            // later in this method.
            if (shareItem != null) {
                ShareActionProvider shareActionProvider = (ShareActionProvider)shareItem.getActionProvider();
                if (shareActionProvider != null) {
                    shareActionProvider.setShareHistoryFileName("share_history.xml");

                    // Initialize with the default share intent
                    shareActionProvider.setShareIntent(createShareIntent());
                }
            }            
        } else {
            // Don't show the action item
            menu.removeItem(R.id.share);
        }
        
        // The default menu is inflated after the audio menu, so its items follow.
        inflater.inflate(R.menu.default_options_menu, menu);

        // Prepare refresh item, if available
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);

            // A progress request made before the menu existed is applied now.
            if (startProgressWhenReady) {
                showProgressAction();
            }
        } else {
            // With no refresh action, refreshItem stays null, so show and hide only change the
            // flag.
            refreshItem = null;
            // Don't show the action item
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        
        ActivityLifecycleHelper.onDestroy(this);

        super.onDestroy();

        AudioService servicePlayer = audioService;

        // Cancel any track info task
        if (trackInfoTask != null) {
            // Cancelling the fetch and clearing its item keeps no track-info work tied to the
            // destroyed instance.
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfoItem = null;
        // Dropping the service reference makes isPlayingPlaylist false from here on.
        audioService = null;

        if (backgroundImage != null) {
            // Both drawables are cleared before the view reference is dropped, releasing the
            // background image.
            backgroundImage.setImageDrawable(null);
            backgroundImage.setBackgroundDrawable(null);
            backgroundImage = null;
        }
    }

    @Override
    protected void onListItemClick(ListView listView, View view, int position, long id) {
        // Row position plus listOffset gives the playlist index; a negative result is ignored.
        int playlistPosition = position + listOffset;

        // Play the selected track, if possible
        if (playlistPosition >= 0) {
            playTrack(playlistPosition);
        }

        super.onListItemClick(listView, view, position, id);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handledItem = true;
        
        switch (item.getItemId()) {      
        case R.id.stop:
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            break;
            
        case R.id.refresh:
            // The scroll position is saved before refreshing, so restoreListState can put the list
            // back once the new playlist arrives.
            saveListState();
            expandPlaylist();
            break;

        case R.id.share:
            Intent shareIntent = createShareIntent();
            startActivity(shareIntent);
            break;
            
        case R.id.shuffle_mode_on:
            // Shuffle items leave handledItem false, so the helper and the superclass still see
            // the selection.
            setPlaylistMode(PlaylistMode.SHUFFLE, null);
            handledItem = false;
            break;

        case R.id.shuffle_mode_off:
            setPlaylistMode(PlaylistMode.SEQUENTIAL, null);
            handledItem = false;
            break;
            
        case R.id.repeat_mode_off:
            // Repeat items are applied only with a playlist; otherwise they go on to the other
            // handlers.
            if (playlist != null) {
                setRepeatMode(RepeatMode.OFF, null);
            } else {
                handledItem = false;
            }
            break;

        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(RepeatMode.ONE_TRACK, null);
            } else {
                handledItem = false;
            }
            break;
            
        case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(RepeatMode.ALL_TRACKS, null);
            } else {
                handledItem = false;
            }
            break;

        case R.id.goto_current_track:
            if (playlist != null) {
                AudioService servicePlayer = audioService;
            }
            // The no-current-track toast is shown whether or not there is a playlist.
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            break;
            
        default:
            handledItem = false;
            break;
        }
        
        // The activity helper and then the superclass run only if the switch above did not handle
        // the item.
        return handledItem || ActivityHelper.handleOptionsItem(this, item) || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        
        ActivityLifecycleHelper.onPause(this);
		
        // Saving on every pause keeps the list position for both a return to this screen and a
        // recreation.
        super.onPause();

        // Save list state
        saveListState();

        // onRetainNonConfigurationInstance sets this during a configuration change; every pause
        // clears it again.
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // The info dialog is refilled from the stored fields on every show; each optional section
        // hides its heading, line and text together when its value is empty.
        if (id == 2) {
            // Set the text and visibility for the appropriate elements
            if (showingTrackInfo && trackInfoView != null) {
                // Always show title
                TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        textView.setText(trackInfoTitle);
                    } else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }
                
                // Update artist
                View headingView = trackInfoView.findViewById(R.id.artist_heading);
                View lineView = trackInfoView.findViewById(R.id.artist_line);
                TextView infoTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (infoTextView != null) {
                        infoTextView.setText(trackInfoArtist);
                        infoTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (infoTextView != null) {
                        infoTextView.setVisibility(View.GONE);
                    }
                }
                
                // Update album
                headingView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                infoTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (infoTextView != null) {
                        infoTextView.setText(trackInfoAlbum);
                        infoTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (infoTextView != null) {
                        infoTextView.setVisibility(View.GONE);
                    }
                }
                
                // Update year
                headingView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                infoTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (infoTextView != null) {
                        infoTextView.setText(trackInfoYear);
                        infoTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (infoTextView != null) {
                        infoTextView.setVisibility(View.GONE);
                    }
                }
                
                // Update Shoutcast
                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                infoTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (infoTextView != null) {
                        infoTextView.setText(trackInfoShoutcast);
                        infoTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (infoTextView != null) {
                        infoTextView.setVisibility(View.GONE);
                    }
                }
                
                // Update description
                headingView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                infoTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (infoTextView != null) {
                        infoTextView.setText(trackInfoDescription);
                        infoTextView.setVisibility(View.VISIBLE);
                        
                        // Set the previous scroll position asynchronously
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Scrolling is posted so it runs after the new description text has
                            // been laid out.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (infoTextView != null) {
                        infoTextView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Dialog 3 starts the fetch for the item chosen from the context menu or restored in
            // onCreate after recreation.
            final AudioItem audioItem = gettingTrackInfoItem;                                                        

            if (audioItem != null) {
                // A live stream's status page is fetched only if its URI differs from lastBadHtml;
                // for that URI the dialog opens at once with empty metadata.
                if (audioItem.getType().isLiveStream()) {
                    // Fetch the stream's status page unless it failed last time for this URL
                    if (hasNewBadHtml(audioItem.getUri())) {
                        gettingTrackInfoItem = audioItem;
                        ServiceTrackCallbackCopy resultListener = new ServiceTrackCallbackCopy(this, audioItem);
                        RemoteInfoTask loadTask = new RemoteInfoTask(resultListener);

                        trackInfoTask = loadTask;
                        // The result comes back through ServiceTrackCallbackCopy.
                        loadTask.execute(audioItem.getUri());
                    } else {
                        showTrackInfo(audioItem, ShoutcastMetadata.empty());
                    }
                } else {
                    gettingTrackInfoItem = audioItem;
                    TrackInfoCallback resultListener = new TrackInfoCallback(this, audioItem);

                    // Asset items open through the AssetManager; other items are read by their URI
                    // through LocalInfoTask.
                    if (audioItem.isAsset()) {
                        AssetInfoTask loadTask = new AssetInfoTask(resultListener);

                        trackInfoTask = loadTask;
                        try {
                            String fileName = audioItem.getUri();
                            String baseFolder = playlist.getFolder();
                            // Example: folder music and URI a.mp3 give music/a.mp3; a null or
                            // empty folder leaves a.mp3.
                            if (baseFolder != null && !"".equals(baseFolder))
                            {
                            	fileName = baseFolder + "/" + fileName;	
                            }
                            
                            // Fetch the file from the assets folder
                            loadTask.execute(getAssets().openFd(fileName));
                        } 
                        catch (IOException e) {
                            e.printStackTrace();

                            // When the asset cannot be opened, the task and item are cleared and
                            // the info dialog still opens, showing only the item's description.
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;

                            // Still show the description
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // If not destroyed
                                        if (trackInfoView != null) {
                                            TextView descriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
                                            if (descriptionTextView != null) {
                                                descriptionTextView.setText(audioItem.getDescription());
                                                descriptionTextView.setVisibility(View.VISIBLE);
                                            }

                                            View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                                            if (descriptionHeadingView != null) {
                                                descriptionHeadingView.setVisibility(View.VISIBLE);
                                            }

                                            View descriptiontLineView = trackInfoView.findViewById(R.id.description_line);
                                            if (descriptiontLineView != null) {
                                                descriptiontLineView.setVisibility(View.VISIBLE);
                                            }
                                        }

                                        // The progress dialog is removed before the info dialog is
                                        // shown, so the two do not stack.
                                        removeDialog(3);
                                        showDialog(2);
                                    }
                                });
                            }
                        }
                    } else {
                        LocalInfoTask loadTask = new LocalInfoTask(resultListener);

                        trackInfoTask = loadTask;

                        // Fetch the file
                        loadTask.execute(audioItem.getUri());
                    }
                }
            } else {
                // Nothing to get the track info for
                if (handler != null) {
                    // With no item, the progress dialog is removed right after it appears.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    /* Show the track info after getting it */
    void showTrackInfo(final AudioItem audioItem, final ShoutcastMetadata metadata) {
        // Drop the references to the finished task
        trackInfoTask = null;
        // Cleared before posting, so a state save from now on does not restart the fetch after
        // recreation.
        gettingTrackInfoItem = null;

        // Show it
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run()
                {
                    // The dialog work is posted to the Handler, which was created on the main
                    // thread, so this method can be called from background work.
                    removeDialog(3);

                    setTrackInfo(audioItem, metadata);

                    // Scroll back to top
                    trackInfoScrollY = 0;

                    // Must be true before showDialog(2), because onPrepareDialog fills the view
                    // only when it is set.
                    showingTrackInfo = true;
                    showDialog(2);
                }
            });
        }
    }

    /* Stores the track info shown in the track info dialog */
    void setTrackInfo(AudioItem audioItem, ShoutcastMetadata metadata) {
        // With real live metadata, the current song goes below the item title after a blank line
        // and a status block is built; otherwise only the title is used.
        if (metadata != null && metadata != ShoutcastMetadata.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            if (metadata.getSongTitle().length() > 0) {
                trackInfoTitle = audioItem.getTitle() + lineSeparator + lineSeparator + metadata.getSongTitle();
            } else {
                trackInfoTitle = audioItem.getTitle();
            }
            // Status block, one fact per line: online when the status is non-zero, otherwise
            // offline; then current and unique listeners, peak, maximum and bitrate.
            trackInfoShoutcast = new StringBuilder()
                    .append(metadata.getStatus() != 0 ? getString(R.string.metadata_status_online)
                            : getString(R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(metadata.getCurrentListeners()), Integer.valueOf(metadata.getUniqueListeners())))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.getPeakListeners())))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.getMaxListeners())))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(metadata.getBitrate())))
                    .toString();
        } else {
            trackInfoTitle = audioItem.getTitle();
            trackInfoShoutcast = "";
        }
        // Artist, album and year are set empty here, so onPrepareDialog hides those sections.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.getDescription();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Show current playlist mode in menu
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                PlaylistMode playlistMode = getPlaylistMode();
                // Checks the entry for the saved mode: SEQUENTIAL checks the off entry, any other
                // mode the on entry.
                MenuItem subMenuItem = subMenu.findItem(playlistMode == PlaylistMode.SEQUENTIAL ? 
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }

        // Show current repeat mode in menu
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                RepeatMode repeatMode = getRepeatMode();
                int subMenuItemId;
                // Unknown repeat modes check the off entry, like OFF.
                switch (repeatMode) {
                case OFF:
                    subMenuItemId = R.id.repeat_mode_off;
                    break;
                case ONE_TRACK:
                    subMenuItemId = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    subMenuItemId = R.id.repeat_mode_all;
                    break;
                default:
                    subMenuItemId = R.id.repeat_mode_off;
                    break;
                }

                MenuItem subMenuItem = subMenu.findItem(subMenuItemId);
                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }
    
    @Override
    protected void onRestart() {
        super.onRestart();
        
        // If the playlist is expandable
        if (playlistIsExpandable) {
            ActivityLifecycleHelper.onRestart();
            
            PlaylistStatus expandingStatus = Audio68894_PlaylistManager.getStatus(this);
            // EXPANDED status expands again; SAVED loads the saved copy with a one-day max age;
            // any other status does nothing.
            if (expandingStatus == PlaylistStatus.EXPANDED) {
                // Expand it again
                expandPlaylist();
            } else if (expandingStatus == PlaylistStatus.SAVED) {
                // Expand if older than 24 hours
                long maxAgeMilliSecs = 24*60*60*1000;
                
                loadPlaylist(maxAgeMilliSecs);
            }
        }
    }

    /** Asks the playlist manager to load the saved playlist, giving the maximum age */
    private void loadPlaylist(long maxAgeMilliSecs) {
        Intent intent = new Intent("com.garvalix.mp3.sansinternet.Audio68894.PlaylistManager.action.LOAD",
            null, this, Audio68894_PlaylistManager.class);
        // The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; onCreate passes 0 as
        // the max age when track info is involved.
        intent.putExtra("com.garvalix.mp3.sansinternet.PlaylistManager.extra.FILENAME", "Audio68894_playlist.json");
        intent.putExtra("com.garvalix.mp3.sansinternet.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
        startService(intent);
    }

    @Override 
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // This runs between onStart and onResume, so the list state read here is applied in
        // onResume.
        super.onRestoreInstanceState(savedInstanceState);
        
        // Restore ListView state
        listState = savedInstanceState.getParcelable("listState");
    }

    @Override
    protected void onResume() {
        super.onResume();
        
        // Restore ListView state, if any
        if (listState != null) {
            // Applied once and then dropped, so a later resume does not jump back to this
            // position.
            getListView().onRestoreInstanceState(listState);
            listState = null;
        }
        
        ActivityLifecycleHelper.onResume(this);
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        // Marks that the activity is being kept across a configuration change; onPause clears it.
        retainingInstance = true;
        
        return super.onRetainNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        
        // Save ListView state
        ListView listView = this.getListView();
        // Kept in the field as well as the bundle.
        listState = listView.onSaveInstanceState();
        savedInstanceState.putParcelable("listState", listState);
        
        // If we're getting track info
        if (gettingTrackInfoItem != null) {
            // Save that we we're getting track info
            savedInstanceState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
        }
        
        // Save the last bad status page URL
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the open dialog; when it is not showing the key is left
        // out and onCreate defaults to 0.
        if (showingTrackInfo && trackInfoView != null) {
            ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        
        // Save track info
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        
        // Save action bar item state
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        // Restored in onCreate, where it decides whether a recreated activity waits for the
        // manager.
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
        
        // Save status text
        savedInstanceState.putString("StatusText", statusText);        
    }

    @Override
    protected void onStart() {
        super.onStart();

        ActivityLifecycleHelper.onStart(this);

        getSupportActionBar();
        int currentThemeId = themeId;

        // Update player type
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the audio service
        if (!serviceBound && !bindingPending) {
            // Set before bindService so a repeated onStart before the connection callback does not
            // bind twice.
            bindingPending = true;
            Intent intent = new Intent("com.garvalix.mp3.sansinternet.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.garvalix.mp3.sansinternet.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Bind to the cache service
        if (!cacheServiceBound) {
            // Guarded only by cacheServiceBound; onStop unbinds this connection on every stop.
            bindService(new Intent("com.garvalix.mp3.sansinternet.AudioCache.action.START", null, this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Register audio service receiver
        if (audioServiceReceiver == null)
        {
            // Each filter lists exactly the actions its receiver handles, plus the default
            // category.
            IntentFilter intentFilter = new IntentFilter("com.garvalix.mp3.sansinternet.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.garvalix.mp3.sansinternet.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.garvalix.mp3.sansinternet.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.garvalix.mp3.sansinternet.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.garvalix.mp3.sansinternet.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new Audio68894$AudioServiceReceiver(this);
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        // Register ringtone receiver
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.garvalix.mp3.sansinternet.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.garvalix.mp3.sansinternet.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new Audio68894$SetRingtoneReceiver(this);
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, intentFilter);
            }
        }
        
        // Register playlist manager receiver
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.garvalix.mp3.sansinternet.Audio68894.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.garvalix.mp3.sansinternet.Audio68894.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.garvalix.mp3.sansinternet.Audio68894.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.garvalix.mp3.sansinternet.Audio68894.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.garvalix.mp3.sansinternet.Audio68894.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new Audio68894$PlaylistManagerReceiver(this);
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // Update seek bar
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Save playlist if we need to
        if (playlistIsExpandable && !Audio68894_PlaylistManager.isSaving(this)) {
            // Skipped while the manager is already saving, so two saves do not overlap.
            savePlaylist();
        }

        // Cancel any pending task
        if (pendingTask != null) {
            // Cancelled so the task does not run on after the activity stops.
            pendingTask.cancel(true);
            pendingTask = null;
        }

        // Unbind from service
        if (serviceBound || bindingPending) {
            // Unbinds when bound or when a bind is still pending, since a pending bindService has
            // already registered the connection.
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindingPending = false;
        }

        // Unbind from cache service
        unbindService(cacheServiceConnection);
        cacheServiceBound = false;

        // Unregister audio service receiver
        if (audioServiceReceiver != null) {
            // Receivers are removed before the view references below are cleared.
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        // Unregister ringtone receiver
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        // Unregister playlist manager receiver
        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Drop view references
        trackTitleView = null;
        // Dropping the views forces a fresh lookup after a restart; updateSeekBar and the
        // receivers handle null.
        seekBar = null;

        // Hide progress action
        hideProgressAction();

        // Notify lifecycle callback helper
        ActivityLifecycleHelper.onStop(this);
    }

    @Override
    protected void onUserLeaveHint() {
        AudioService servicePlayer = audioService;
    }
}
