/*
 * Displays one fixed playlist as a list with music controls and drives playback through a bound
 * AudioService. At creation the playlist either comes from the playlist manager service, which
 * loads the saved JSON file or expands the array resources and reports back to the
 * PlaylistManagerReceiver, or it is built on the spot when the resources are not expandable.
 * onStart binds the audio and cache services and registers the three receivers, and onStop saves
 * the playlist, unbinds and unregisters, so the receivers only act between those calls. Taps,
 * options and context menu picks become intents or calls to the audio, cache, ringtone and
 * playlist manager services, while the receivers write service events back into the seek bar,
 * buttons and title.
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
 * List activity for one playlist. The playlist is either loaded from the saved
 * "Audio71350_playlist.json" file through the playlist manager service, or built directly from the
 * Audio71350 array resources. Playback goes through a bound AudioService. Three broadcast
 * receivers are registered in onStart and unregistered in onStop. Shuffle and repeat modes live in
 * the shared "com.garvalix.mp3.sansinternet.AudioActivity" preferences file. The list position lives
 * in this activity's own private preferences.
 */
public class Audio71350 extends SherlockListActivity implements View.OnClickListener
{
    /**
     * Created and registered in onStart, unregistered and set to null in onStop, so each start
     * registers a fresh receiver.
     */
    private Audio71350$PlaylistManagerReceiver playlistManagerReceiver;


    static boolean sActive = true;


    /**
     * One styler shared by all instances; onCreate asks it for the action bar style.
     */
    private static ActionBarStyler sStyler = new ActionBarStyler();


    /**
     * Vertical scroll offset of the track info dialog, saved in onSaveInstanceState and restored
     * in onCreate so a rotation keeps the dialog's scroll position.
     */
    int trackInfoScrollY;
    /**
     * Track whose details are being fetched: set by the context menu track info choice, read when
     * dialog 3 is prepared, cleared when the result is posted or the activity is destroyed, and
     * saved in the instance state so a pending request survives a restart.
     */
    AudioItem trackInfoItem;
    /**
     * The trackInfo strings feed the rows of the track info dialog in onPrepareDialog; an empty or
     * null value hides that row.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Metadata task in flight for trackInfoItem; cancelled in onDestroy and cleared by
     * showTrackMetadataRequest.
     */
    LoadTask metadataTask;
    /**
     * Compared with a live stream's URI by hasNewHtml; volatile so a value written on a worker
     * thread is seen on the main thread.
     */
    volatile String lastBadHtml;
    private CacheStateRefreshTaskAlt trackInfoTask;
    private View trackInfoView;
    /**
     * Decides in onCreateOptionsMenu whether the refresh item stays in the menu and serves as the
     * progress spinner.
     */
    private boolean needsRefreshAction;
    /**
     * True when the array resources can be expanded by the playlist manager; controls whether the
     * playlist is loaded and saved through the manager in onCreate, onRestart and onStop.
     */
    private boolean playlistExpandable;
    /**
     * Cleared in onCreate; when true, the next refreshList with a bound service may start playback
     * at track 0 and then clears it again.
     */
    boolean needsListRefresh;
    /**
     * List scroll state restored by onRestoreInstanceState and applied once in onResume, after
     * which it is set back to null.
     */
    private Parcelable savedListState;
    boolean showingTrackInfo;
    /**
     * Set when a spinner was requested before the menu existed; onCreateOptionsMenu starts it once
     * the refresh item is available.
     */
    private boolean startProgressWhenReady;
    private MenuItem refreshMenuItem;
    /**
     * Added to visible list positions to get playlist indexes in click and context menu handling.
     */
    private int listOffset;


    private boolean isPaused;
    /**
     * Playlist shown by the list; replaced by the playlist manager receiver and compared with the
     * service's playlist to tell whether this screen is the one playing.
     */
    Playlist playlist;
    /**
     * Last text passed to setTrackTitle, kept even when no title view exists; saved in the
     * instance state and compared with the no-track text by the audio service receiver.
     */
    String statusText;

    /**
     * Cached view references; seekBar and trackTitleView are set to null in onStop and looked up
     * again on next use.
     */
    SeekBar seekBar;
    TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageView backgroundImage;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Blinks the current time while paused; the audio service receiver starts and stops it on
     * state changes.
     */
    ProgressIndicator progressIndicator = new ProgressIndicator(new BlinkRunnableB(this));

    // The controlled player and its preferences.
    private PlayerType playbackType = PlayerType.STREAM;
    /**
     * Null until the service connection supplies it and again after onDestroy; every use in this
     * class checks it or goes through isPlayingPlaylist first.
     */
    AudioService audioService;
    private Audio71350$AudioServiceReceiver audioServiceReceiver;
    boolean cacheServiceBound;
    private Audio71350$SetRingtoneReceiver setRingtoneReceiver;
    private Toast toast = null;
    /**
     * serviceBound and serviceBinding together keep onStart from binding twice and tell onStop
     * whether unbinding the audio connection is needed.
     */
    boolean serviceBound = false;
    private boolean serviceBinding = false;
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareProviderEnabled = true;
    boolean blinkVisible = false;
    /**
     * Created with the activity on the main thread, so runnables posted to it run there and may
     * touch views.
     */
    private final Handler uiHandler = new Handler();

    // This is used to detect when the screen rotates.
    private int lastRotation = -1;
    /**
     * -1 means the theme has not been looked up yet; onCreate fills it in, and share texts pass it
     * when asking for the app name.
     */
    int themeRequest = -1;

    // Handle connections to the services.
    private ServiceConnection audioServiceConnection =
            new PlaybackServiceConnectionB(this);

    // Cache service stuff.
    AudioCacheService audioCacheService;
    private ServiceConnection audioCacheConnection =
            new CacheServiceConnectionB(this);
    AudioCacheStore trackInfoLoader;

    // Keeps the seek bar moving while the player is running.
    Runnable seekBarUpdater = new ProgressUpdateRunnableB(this);


    /**
     * Checks, in order, that external storage is mounted, a playlist exists, the index is valid,
     * the track is not a live stream and, for a ringtone, that the device has telephony; only then
     * is SetRingtoneService started with the item, playlist folder and sound type. Each failed
     * check shows a long toast, and the service reports back asynchronously through
     * SetRingtoneReceiver broadcasts.
     */
    private void setRingtone(int position, int ringtoneType)
    {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            if (playlist != null)
            {
                AudioItem item = null;

                // Get the selected audio item and set it as the ringtone,
                // notification, or alarm sound.
                if (playlist.isValidIndex(position))
                    item = playlist.getItem(position);
                // Null here covers both an index outside the playlist and an item the playlist
                // returned as null.
                if (item != null)
                {
                    // Live streams cannot be used as ringtones.
                    if (item.getType().isLiveStream())
                    {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                    else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        // The playlist folder goes with the item so the service can locate the
                        // track's file.
                        Intent serviceIntent =
                                new Intent(this, SetRingtoneService.class);

                        serviceIntent.putExtra("com.garvalix.mp3.sansinternet.SetRingtoneService.AUDIO_ITEM", item);
                        serviceIntent.putExtra("com.garvalix.mp3.sansinternet.SetRingtoneService.AUDIO_FOLDER",
                                playlist.getFolder());
                        serviceIntent.putExtra("com.garvalix.mp3.sansinternet.SetRingtoneService.RINGTONE_TYPE",
                                ringtoneType);
                        startService(serviceIntent);
                    }
                }
                else
                {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this,
                        R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            // The external storage is not available.
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    
    /**
     * Ask the playlist manager service to load the saved playlist file.
     * 
     * @param maxPlaylistAge Maximum age of the saved playlist in milliseconds
     */
    private void requestPlaylistLoad(long maxPlaylistAge)
    {
        // The manager answers with a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to the
        // PlaylistManagerReceiver; a saved file older than maxPlaylistAge is expected to count as
        // not loaded, which leads to expandPlaylist.
        Intent intent = new Intent(Audio71350.this, Audio71350_PlaylistManager.class);

        intent.setAction("com.garvalix.mp3.sansinternet.Audio71350.PlaylistManager.action.LOAD");
        intent.putExtra("com.garvalix.mp3.sansinternet.PlaylistManager.extra.FILENAME",
                "Audio71350_playlist.json");
        intent.putExtra("com.garvalix.mp3.sansinternet.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxPlaylistAge);
        startService(intent);
    }


    /**
     * The first call installs a PlaylistAdapter over the current playlist; later calls only hand
     * the new playlist to the existing adapter, so the list keeps its adapter across reloads. A
     * null list view skips everything, including autoplay.
     */
    void refreshList(ListView listView)
    {
        if (listView != null)
        {
            // Set the list's contents, if we haven't yet done so.
            if (getListAdapter() == null)
            {
                setListAdapter(new PlaylistAdapter(this,
                        playlist,
                        R.layout.audio_list_row_audio71350));
            }
            else
            {
                PlaylistAdapter listAdapter = (PlaylistAdapter) getListAdapter();
                if (listAdapter != null)
                    listAdapter.setPlaylist(playlist);
            }

            // Set the current list position.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            // Position comes from the values saveListPosition wrote to this activity's private
            // preferences; with nothing saved, index 0 and offset 0 scroll to the top.
            if (prefs != null)
            {
                int listIndex = prefs.getInt("listIndex", 0);
                int listTop = prefs.getInt("listTop", 0);

                getListView().setSelectionFromTop(listIndex, listTop);
            }

            /*
             * If we were waiting for a new playlist before we started playing
             * from one, then start it now.
             */
            if (needsListRefresh && playlist != null && audioService != null)
            {
                // Evaluated once so both branches below use the same answer about whether the
                // service already holds this playlist.
                final boolean playlistSync =
                        playlist.isSamePlaylist(
                                audioService.getPlaylist());

                // Playback starts at track 0 when the service is stopped, or when it is paused on
                // another playlist; a service paused on this same playlist is left paused, and a
                // playing service is never interrupted.
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !playlistSync))
                {
                    playTrack(0);
                }
                // Cleared even when nothing was started, so the autoplay attempt happens at most
                // once per request.
                needsListRefresh = false;
            }
        }
    }


    /**
     * Fills the trackInfo strings read by dialog 2. Without metadata, or with the empty marker,
     * the title is the item title and the stream row is hidden. With a song title the two are
     * joined by two platform line separators, e.g. a station title and a song title become the
     * station on one line, a blank line, then the song. The stream text lists online status,
     * listeners, peak, max and bitrate on separate lines. Album, artist and year are always
     * emptied, which hides those rows.
     */
    void showTrackMetadata(AudioItem item, ShoutcastMetadata result)
    {
        if (result == null || result == ShoutcastMetadata.empty())
        {
            trackInfoTitle = item.getTitle();
            trackInfoShoutcast = "";
        }
        else
        {
            final String newLine = System.getProperty("line.separator");

            if (result.getSongTitle().length() > 0)
            {
                trackInfoTitle = item.getTitle() + newLine + newLine + result.getSongTitle();
            }
            else
            {
                trackInfoTitle = item.getTitle();
            }
            // A non-zero status picks the online text, zero the offline text.
            trackInfoShoutcast =
                    ((result.getStatus() != 0) ? getString(R.string.metadata_status_online) :
                            getString(R.string.metadata_status_offline)) + newLine +
                            getString(R.string.metadata_current_listeners, result.getCurrentListeners(), result.getUniqueListeners()) + newLine +
                            getString(R.string.metadata_peak_listeners, result.getPeakListeners()) + newLine +
                            getString(R.string.metadata_max_listeners, result.getMaxListeners()) + newLine +
                            getString(R.string.metadata_bitrate, result.getBitrate());
        }
        trackInfoAlbum = "";
        trackInfoArtist = "";
        trackInfoYear = "";
        trackInfoDescription = item.getDescription();
    }


    /**
     * Fields are cleared before the post so a new request can start at once; the runnable runs
     * later on the main thread with the item and result.
     */
    void showTrackMetadataRequest(AudioItem item, ShoutcastMetadata result)
    {
        metadataTask = null;
        trackInfoItem = null;
        if (uiHandler != null)
            uiHandler.post(new TrackLoadedRunnableB(this, item, result));
    }


    /**
     * Hand a newly loaded playlist to the audio service, carrying over the
     * current track and player state from the playlist it is playing.
     * 
     * @param newPlaylist The newly loaded playlist
     */
    void syncServicePlaylist(Playlist newPlaylist)
    {
        // Nothing happens without both a bound service and a new playlist. With no playlist on the
        // service, the new one is installed directly.
        if (audioService != null && newPlaylist != null)
        {
            final Playlist playingPlaylist = audioService.getPlaylist();

            if (playingPlaylist != null)
            {
                Playlist.prepare();
                // A service playlist that does not match the activity's playlist field must be the
                // same playlist as the new one, or the service is left alone; this keeps another
                // screen's playback from being replaced.
                if (!playingPlaylist.matches(playlist))
                {
                    if (!playingPlaylist.isSamePlaylist(newPlaylist))
                        return;

                    // Starts from the service playlist's current index and keeps it only when that
                    // entry is the item the service is actually playing.
                    int position = playingPlaylist.getCurrentIndex();

                    // Look the playing track up in the new playlist if the
                    // playing playlist's current track is not the one playing.
                    if (position == -1 || !AudioItem.isSame(
                            playingPlaylist.getItem(position),
                            audioService.getCurrentItem()))
                    {
                        // The playing item is looked up by identity first and then by URI, e.g. a
                        // track at index 3 of the old list that sits at index 5 after a reload
                        // becomes index 5 in the new playlist.
                        final AudioItem playingTrack = audioService.getCurrentItem();

                        if (playingTrack != null)
                        {
                            position = newPlaylist.indexOf(playingTrack);
                            if (position == -1)
                                position = newPlaylist.indexOfUri(playingTrack.getUri());
                        }
                        else
                        {
                            position = -1;
                        }
                    }
                    // An index of -1, from no playing item or no match, leaves the new playlist's
                    // current index unchanged.
                    if (newPlaylist.isValidIndex(position))
                        newPlaylist.setCurrentIndex(position);
                }
                // The service's player state is copied so the new playlist reports the same
                // playing, paused or stopped state.
                newPlaylist.setPlayerState(audioService.getState());
            }
            audioService.setPlaylist(newPlaylist);
            audioService.syncPlaylist();
        }
    }


    /**
     * Update the shuffle indicator image when the playlist shuffle state
     * changes. This method should be called on the UI thread.
     * 
     * @param shuffleMode Shuffle mode to use in the update
     */
    void updateShuffleIndicator(PlaylistMode shuffleMode)
    {
        // Looked up on every call, so it does nothing when the layout has no shuffle indicator;
        // any mode other than SHUFFLE shows the off image.
        ImageView indicatorImage =
                (ImageView) findViewById(R.id.indicator_shuffle);

        if (indicatorImage != null)
        {
            switch (shuffleMode)
            {
                case SEQUENTIAL:
                    indicatorImage.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_indicator_shuffle_off));
                    break;

                case SHUFFLE:
                    indicatorImage.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_indicator_shuffle_on));
                    break;

                default:
                    indicatorImage.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_indicator_shuffle_off));
                    break;
            }
        }
    }

    
    /**
     * Set the shuffle mode both on the audio service's reference to the
     * playlist and on the main UI reference, so as to keep them in sync. The
     * shuffle mode is also stored in shared preferences for the next time we
     * open up the activity.
     * 
     * @param shuffleMode The shuffle mode to set
     * @param toastMessage The text to use for a toast alert
     */
    private void setPlaylistMode(PlaylistMode shuffleMode, String toastMessage)
    {
        // The activity's playlist is reshuffled every time shuffle is chosen, even if it was
        // already shuffled.
        if (playlist != null)
        {
            playlist.setPlaylistMode(shuffleMode);
            if (shuffleMode == PlaylistMode.SHUFFLE)
                playlist.shuffle();
        }

        // The service's playlist is changed separately because it may be a different object from
        // the activity's; it is shuffled again only when hasSameOrder says its order differs from
        // the activity playlist's.
        Playlist servicePlaylist = null;
        if (audioService != null)
            servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null)
        {
            servicePlaylist.setPlaylistMode(shuffleMode);
            if (shuffleMode == PlaylistMode.SHUFFLE)
            {
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist))
                    servicePlaylist.shuffle();
            }
        }
        // The preferences are written after the playlists change, so getPlaylistMode returns the
        // new mode from now on; commit writes synchronously on the calling thread.
        updateShuffleIndicator(shuffleMode);

        // Save the shuffle mode for this playlist.
        SharedPreferences prefs = getSharedPreferences("com.garvalix.mp3.sansinternet.AudioActivity",
                MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        // Menu selections pass null and get no toast; the indicator taps pass a message.
        if (toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }

    
    /**
     * Update the repeat indicator image when the playlist repeat state changes.
     * This method should only be called on the UI thread.
     * 
     * @param repeatMode Repeat mode to use in the update
     */
    void updateRepeatIndicator(RepeatMode repeatMode)
    {
        ImageView indicatorImage = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicatorImage != null)
        {
            switch (repeatMode)
            {
                case OFF:
                    indicatorImage.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_indicator_repeat_off));
                    break;

                case ONE_TRACK:
                    indicatorImage.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_indicator_repeat_one));
                    break;

                case ALL_TRACKS:
                    indicatorImage.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_indicator_repeat_all));
                    break;

                default:
                    indicatorImage.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_indicator_repeat_off));
                    break;
            }
        }
    }

    
    /**
     * Set the repeat mode both on the audio service and on the main UI
     * reference to the playlist. The repeat mode is also stored in shared
     * preferences for the next time we open up the activity.
     * 
     * @param repeatMode The repeat mode to set
     * @param toastMessage The text to use for a toast alert
     */
    private void setRepeatMode(RepeatMode repeatMode, String toastMessage)
    {
        // The service takes the repeat mode itself rather than through its playlist, while the
        // activity's playlist stores it directly.
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null)
            playlist.setRepeatMode(repeatMode);
        // Stored under the same shared preferences file and key that getRepeatMode reads.
        updateRepeatIndicator(repeatMode);

        // Save the repeat mode for this playlist.
        SharedPreferences prefs = getSharedPreferences("com.garvalix.mp3.sansinternet.AudioActivity",
                MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }


    /**
     * Manage the play and pause buttons in the UI based on the playing state.
     */
    void updatePlayButtons(boolean playing)
    {
        // The pause button shows only when playing is requested and the service is on this
        // playlist; when another playlist is playing, this screen shows the play button. Buttons
        // are looked up once and cached.
        boolean isPlaying = (playing && isPlayingPlaylist());

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
        {
            if (isPlaying)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
        {
            if (isPlaying)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }


    /**
     * True only with a bound cache service and a non-empty URI whose mapped cache file exists on
     * disk.
     */
    boolean isTrackCached(String uri)
    {
        return (audioCacheService != null && uri != null && uri.length() > 0 &&
                new File(audioCacheService.getFilePath(uri)).exists());
    }


    /**
     * Null input gives false. In onPrepareDialog a live stream whose URI equals lastBadHtml gets
     * no network fetch and shows empty metadata instead.
     */
    boolean hasNewHtml(String html)
    {
        return (html != null && !html.equals(lastBadHtml));
    }

    
    /**
     * Start an intent to play a track.
     * 
     * @param trackIndex - Zero-based track index.
     */
    void playTrack(int trackIndex)
    {
        // Moves the playlist to the track, installs the playlist on the service with auto-resume
        // off and sends a play intent carrying the index. Needs a list adapter from refreshList,
        // because the item is read through getListAdapter(). Does nothing beyond moving the
        // current index when the service is not bound yet.
        AudioItem item;

        if (playlist != null)
            playlist.setCurrentIndex(trackIndex);

        item = (AudioItem) getListAdapter().getItem(trackIndex);
        if (item != null && audioService != null)
        {
            audioService.setPlaylist(
                    playlist);
            audioService.syncPlaylist();
            audioService.setAutoResume(false);

            Intent intent = new Intent(audioService.getPlayAction(),
                    null, Audio71350.this, audioService.getClass());

            intent.putExtra("com.garvalix.mp3.sansinternet.extra.TRACK_INDEX",
                    trackIndex);
            startService(intent);
            // Clearing the cached title view makes the next updateSeekBar call set the title from
            // the service's now-playing text.
            trackTitleView = null;
            // When not bound yet the same play intent is used to bind; otherwise the seek bar is
            // refreshed at once.
            if (!serviceBound)
            {
                serviceBinding = true;
                bindService(intent, audioServiceConnection,
                        Context.BIND_AUTO_CREATE);
            }
            else
            {
                updateSeekBar();
            }
        }
    }


    /**
     * One Toast is reused, so quick repeated messages replace the text of the shown toast instead
     * of queueing new ones.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }


    /**
     * Build a localized string representing the ringtone type.
     * 
     * @param ringtoneType RingtoneManager.TYPE_ sound type (ringtone,
     * notification, alarm)
     * 
     * @return A localized string representing the ringtone type name
     */
    private String getRingtoneTypeName(int ringtoneType)
    {
        // Only the ringtone, notification and alarm types have names; any other value throws
        // IllegalArgumentException.
        String retString;

        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                retString = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                retString = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                retString = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return (retString);
    }
    
    
    /**
     * The view is looked up once and cached; nothing happens when the layout has no total time
     * view.
     */
    private void setTotalTime(String timeString)
    {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(timeString);
    }

    
    /**
     * Same caching as setTotalTime; the receivers call this with "0:00" on reset and with
     * formatted positions.
     */
    final void setCurrentTime(String timeString) {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(timeString);
    }

    
    /**
     * Asks the playlist manager to expand the playlist from the track files,
     * titles, descriptions, and types in our array resources.
     */
    final void expandPlaylist()
    {
        // Builds an empty playlist skeleton carrying the asset path, automatic order, stored modes
        // and this class as owner, puts it in the manager's static slot, and asks the manager to
        // fill it from the four array resources. The manager saves it after expanding and
        // broadcasts PLAYLIST_EXPANDED or an error, both of which hide the spinner started here.
        Intent intent = new Intent(getApplicationContext(),
                Audio71350_PlaylistManager.class);

        intent.setAction("com.garvalix.mp3.sansinternet.Audio71350.PlaylistManager.action.EXPAND");

        Playlist newPlaylist = new PlaylistExpander(this)
                .setPath("Audio71350/playlist_488280_503402_71350")
                .setOrder(PlaylistOrder.AUTOMATIC)
                .setPlaylistMode(getPlaylistMode())
                .setRepeatMode(getRepeatMode())
                .setOwner(getClass().getName())
                .build();
        // If the builder returns null, no request is sent, a toast explains it, and the list is
        // redrawn with the existing playlist.
        if (newPlaylist != null)
        {
            Audio71350_PlaylistManager.setCurrentPlaylist(newPlaylist);
            intent.putExtra("com.garvalix.mp3.sansinternet.PlaylistManager.extra.FILES_RES_ID",
                    R.array.Audio71350_track_files);
            intent.putExtra("com.garvalix.mp3.sansinternet.PlaylistManager.extra.TITLES_RES_ID",
                    R.array.Audio71350_track_titles);
            intent.putExtra("com.garvalix.mp3.sansinternet.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                    R.array.Audio71350_track_descriptions);
            intent.putExtra("com.garvalix.mp3.sansinternet.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                    R.array.Audio71350_track_types);
            intent.putExtra("com.garvalix.mp3.sansinternet.PlaylistManager.extra.FILENAME",
                    "Audio71350_playlist.json");
            intent.putExtra("com.garvalix.mp3.sansinternet.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                    true);
            startService(intent);
            showRefreshProgress();
        }
        else
        {
            // Failed to create a new playlist.
            Toast.makeText(this,
                R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
            refreshList(getListView());
        }
    }

    
    /**
     * Set the text for the track title TextView.
     * 
     * @param title String to set on the track title TextView.
     */
    final void setTrackTitle(String title)
    {
        // Stored before the view lookup so the text is kept for the receivers and the instance
        // state even without a title view.
        statusText = title;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(title);
    }


    /**
     * Retrieve the repeat mode either from the entry in shared preferences or
     * from the playlist or the existing audio service.
     * 
     * @return Repeat mode for the audio service and the shared preferences.
     */
    final RepeatMode getRepeatMode()
    {
        // Since getString falls back to OFF, retValue stays null only when the preferences object
        // is null; the playlist and service fallbacks cover just that case. A stored name unknown
        // to the enum throws IllegalArgumentException.
        RepeatMode retValue = null;
        SharedPreferences prefs = getSharedPreferences("com.garvalix.mp3.sansinternet.AudioActivity",
                MODE_PRIVATE);

        if (prefs != null)
        {
            retValue = RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
                    RepeatMode.OFF.name()));
        }
        if (retValue == null)
        {
            if (playlist != null)
                retValue = playlist.getRepeatMode();
            else if (audioService != null)
                retValue = audioService.getRepeatMode();
            else
                retValue = RepeatMode.OFF;
        }
        return (retValue);
    }


    /**
     * Retrieve the playlist mode either from the entry in shared preferences or
     * from the playlist or the existing audio service.
     * 
     * @return Playlist mode for the audio service and the shared preferences.
     */
    final PlaylistMode getPlaylistMode()
    {
        // Same scheme as getRepeatMode with SEQUENTIAL as the stored default.
        PlaylistMode retValue = null;
        SharedPreferences prefs =
                getSharedPreferences("com.garvalix.mp3.sansinternet.AudioActivity",
                        MODE_PRIVATE);

        if (prefs != null)
        {
            retValue = PlaylistMode.valueOf(prefs.getString("PLAYLIST_MODE",
                    PlaylistMode.SEQUENTIAL.name()));
        }
        if (retValue == null)
        {
            if (playlist != null)
                retValue = playlist.getPlaylistMode();
            else if (audioService != null)
                retValue = audioService.getPlaylistMode();
            else
                retValue = PlaylistMode.SEQUENTIAL;
        }
        return (retValue);
    }


    /**
     * Saves the first visible row and its pixel offset, e.g. row 12 scrolled 30 pixels off the top
     * gives 12 and -30, which refreshList passes to setSelectionFromTop. An empty list gives
     * offset 0.
     */
    private void saveListPosition()
    {
        int listIndex = getListView().getFirstVisiblePosition();
        View firstVisibleListLine = getListView().getChildAt(0);
        int listTop = (firstVisibleListLine == null) ?
                0 : firstVisibleListLine.getTop();
        SharedPreferences prefs =
                getPreferences(MODE_PRIVATE);

        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null)
            {
                editor.putInt("listIndex", listIndex);
                editor.putInt("listTop", listTop);
                if (playlist != null)
                {
                    // The playlist's player state and current index are stored alongside the list
                    // position.
                    editor.putString("playerState", playlist.getPlayerState().name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }


    /**
     * Return whether or not the audio service is operating on our playlist.
     * 
     * @return - True if the audio player is using this activity's playlist,
     * otherwise false.
     */
    final boolean isPlayingPlaylist()
    {
        // True only when both exist and the service's playlist is the same playlist as this
        // activity's; most controls and every receiver update go through this test.
        return (audioService != null && playlist != null &&
                playlist.isSamePlaylist(
                        audioService.getPlaylist()));
    }


    private boolean hasTelephony()
    {
        // A missing telephony manager counts as having telephony, so ringtone options are only
        // withheld on devices that report no phone type.
        TelephonyManager tm =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }


    private Intent buildShareIntent()
    {
        // With a prepared service the text is the now-playing text, skipped if it is the no-track
        // text, followed by the URI for a remote item; without one it describes the playlist's
        // current item. Anything still empty becomes the listening-to text with the app name, so
        // the share text is never empty.
        String nowPlayingText = "";

        if (audioService != null && audioService.isPrepared())
        {
            String nowPlayingTrack = audioService.getNowPlayingText();

            if (nowPlayingTrack != null && nowPlayingTrack.length() > 0 &&
                    !nowPlayingTrack.equals(this.getString(R.string.no_track)))
            {
                nowPlayingText = getString(R.string.listening_to, nowPlayingTrack);
            }

            AudioItem nowPlayingItem = audioService.getCurrentItem();

            if (nowPlayingItem != null && nowPlayingItem.isRemote())
            {
                if (nowPlayingText.length() > 0)
                    nowPlayingText += " ";
                nowPlayingText += nowPlayingItem.getUri();
            }
        }
        else if (playlist != null)
        {
            if (playlist.getCurrentIndex() != -1)
                nowPlayingText = buildNowPlayingText(
                        playlist.getCurrentItem());
        }

        if (nowPlayingText.length() == 0)
        {
            nowPlayingText = getString(R.string.listening_to,
                    ActivityHelper.getAppName(this, themeRequest));
        }

        // A plain text send intent that any sharing app can take.
        final Intent retValue = new Intent(Intent.ACTION_SEND);
        retValue.setType("text/plain");
        retValue.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
        return (retValue);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
    }


    @Override
    public void onBackPressed()
    {
        // The lifecycle helper runs before the default back handling finishes the activity.
        ActivityLifecycleHelper.onBackPressed(this);
        super.onBackPressed();
    }


    /**
     * Show the indeterminate progress on the refresh action.
     */
    private void showRefreshProgress()
    {
        // Without the menu item yet, the request is remembered and onCreateOptionsMenu starts the
        // spinner later.
        if (refreshMenuItem != null)
        {
            refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
            startProgressWhenReady = false;
        }
        else
        {
            /*
             * In case we haven't made the menus yet, we need to delay any
             * request to cause the refresh menu to start animating. We can
             * delay that while waiting for the menus to be built.
             */
            this.startProgressWhenReady = true;
        }
    }


    /**
     * Remove the indeterminate progress from the refresh action.
     */
    final void hideRefreshProgress()
    {
        // Also drops a pending spinner request so a later menu build does not start it.
        if (refreshMenuItem != null)
            refreshMenuItem.setActionView(null);
        startProgressWhenReady = false;
    }
    

    /**
     * Update the seek bar with the correct playing position, duration, etc.
     * It's okay for the service to be null when this runs.
     */
    final void updateSeekBar()
    {
        // The seek bar is looked up again on every call, since onStop clears the field. Only a
        // service playing this playlist enables it; otherwise it is disabled and left as is.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if (audioService != null && isPlayingPlaylist())
            {
                seekBar.setEnabled(true);

                if (audioService.isPrepared())
                {
                    // Max, progress and the time texts all use the service's duration and position
                    // in the same units, so the bar and labels agree.
                    seekBar.setMax(audioService.getDuration());

                    // Fills the title when the cached title view was cleared, as after playTrack
                    // or onStop.
                    if (trackTitleView == null)
                        setTrackTitle(audioService.getNowPlayingText());

                    final int currentPosition = audioService.getPosition();

                    // -1 means the position or duration is unknown and is shown as 0 and "0:00".
                    if (currentPosition != -1)
                    {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(
                                    TimeFormatter.format(currentPosition));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    final int duration =  audioService.getDuration();

                    if (duration != -1)
                    {
                        setTotalTime(
                                    TimeFormatter.format(duration));
                    }
                    else
                    {
                        setTotalTime("0:00");
                    }
                    if (audioService.isPlaying())
                    {
                        // Schedules the seek bar updater one second later only while playing, so a
                        // paused or stopped player does not keep moving the bar.
                        seekBar.postDelayed(seekBarUpdater, 1000L);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }

                // A new listener is attached on every refresh, replacing the previous one.
                seekBar.setOnSeekBarChangeListener(
                        new SeekProgressListenerB(this));
                // Button state follows the service's real playing flag, not the caller's
                // assumption.
                updatePlayButtons(audioService.isPlaying());
            }
            else
            {
                seekBar.setEnabled(false);
            }
        }
    }


    /**
     * Build a status string based on the given track.
     * 
     * @param audioItem AudioItem to use for building a status string
     * 
     * @return Human readable status text based on the track
     */
    private String buildNowPlayingText(AudioItem audioItem)
    {
        // Builds "title (track title, album, artist)" with only the non-empty parts inside the
        // brackets, then a space and the URI for a remote item, and wraps the result in the
        // listening-to string. For example title Show, track title Ep1, no album and artist Host
        // gives Show (Ep1, Host). An item with no title uses its URI alone, and a null item yields
        // the listening-to text with an empty name.
        String retValue = "";

        if (audioItem != null)
        {
            retValue = audioItem.getTitle();
            if (retValue == null || retValue.length() <= 0)
            {
                retValue = audioItem.getUri();
                if (retValue == null || retValue.length() <= 0)
                    retValue = "";
                else
                    retValue = audioItem.getUri();
            }
            else
            {
                String trackTitle = audioItem.getTrackTitle();
                String trackAlbum = audioItem.getAlbum();
                String trackArtist = audioItem.getArtist();
                boolean hasTrackTitle = (trackTitle != null && trackTitle.length() > 0);
                boolean hasTrackAlbum = (trackAlbum != null && trackAlbum.length() > 0);
                boolean hasTrackArtist = (trackArtist != null && trackArtist.length() > 0);

                if (hasTrackTitle || hasTrackAlbum || hasTrackArtist)
                {
                    retValue += " (";
                    if (hasTrackTitle)
                    {
                        retValue += trackTitle;
                        if (hasTrackAlbum)
                            retValue += ", " + trackAlbum;
                        if (hasTrackArtist)
                            retValue += ", " + trackArtist;
                    }
                    else if (hasTrackAlbum)
                    {
                        retValue += trackAlbum;
                        if (hasTrackArtist)
                            retValue += ", " + trackArtist;
                    }
                    else if (hasTrackArtist)
                    {
                        retValue += trackArtist;
                    }
                    retValue += ")";
                }
                if (audioItem.isRemote())
                {
                    if (retValue.length() > 0)
                        retValue += " ";
                    retValue += audioItem.getUri();
                }
            }
        }
        // The wrap also applies to an empty name, so the returned text always contains the
        // listening-to wording.
        retValue = getString(R.string.listening_to, retValue);
        return (retValue);
    }


    /**
     * Asks the playlist manager to save the current playlist.
     */
    final void savePlaylist()
    {
        // The manager's static slot is set to this playlist before the SAVE request, so the
        // manager saves the playlist shown here; its PLAYLIST_SAVED broadcast needs no action.
        Intent intent = new Intent(Audio71350.this,
                Audio71350_PlaylistManager.class);

        intent.setAction("com.garvalix.mp3.sansinternet.Audio71350.PlaylistManager.action.SAVE");
        intent.putExtra("com.garvalix.mp3.sansinternet.PlaylistManager.extra.FILENAME",
                "Audio71350_playlist.json");
        Audio71350_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }


    @Override
    public void onClick(View v)
    {
        // Play, pause and stop become intents to the audio service; previous and next skip on the
        // service only when it is playing this playlist and otherwise just move this playlist's
        // cursor; the indicator boxes toggle shuffle and cycle repeat.
        if (v != null)
        {
            int viewId = v.getId();

            if (viewId == R.id.play)
            {
                // Play always switches the service to this playlist first, then starts at its
                // current index, or 0 without a playlist.
                if (audioService != null)
                {
                    Intent intent;

                    audioService.setPlaylist(
                            playlist);
                    audioService.syncPlaylist();
                    intent = new Intent(audioService.getPlayAction(),
                            null, Audio71350.this, audioService.getClass());
                    intent.putExtra("com.garvalix.mp3.sansinternet.extra.TRACK_INDEX",
                            ((playlist != null) ? playlist.getCurrentIndex() : 0));
                    intent.putExtra("com.garvalix.mp3.sansinternet.extra.PLAYER_TYPE",
                            0);
                    startService(intent);
                }
            }
            else if (viewId == R.id.pause)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getPauseAction(),
                            null, Audio71350.this, audioService.getClass());

                    startService(intent);
                }
            }
            else if (viewId == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, Audio71350.this, audioService.getClass());

                    startService(intent);
                }
            }
            else if (viewId == R.id.prev)
            {
                // Ask the service to skip if it is playing our playlist;
                // otherwise just move our playlist's current track.
                if (isPlayingPlaylist())
                {
                    Intent intent;

                    intent = new Intent(audioService.getPreviousAction(), null, Audio71350.this,
                            audioService.getClass());

                    startService(intent);
                }
                else if (playlist != null)
                {
                    BaseAdapter listAdapter;

                    // Only the local cursor moves; the list is redrawn so the current row changes,
                    // and nothing plays.
                    playlist.moveToPrevious();
                    listAdapter = (BaseAdapter) getListAdapter();
                    if (listAdapter != null)
                        listAdapter.notifyDataSetChanged();
                }
                else
                {
                    Toast.makeText(this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
            else if (viewId == R.id.next)
            {
                // Ask the service to skip if it is playing our playlist;
                // otherwise just move our playlist's current track.
                if (isPlayingPlaylist())
                {
                    Intent intent;

                    intent = new Intent(audioService.getNextAction(), null,
                            Audio71350.this,
                            audioService.getClass());

                    startService(intent);
                }
                else if (playlist != null)
                {
                    BaseAdapter listAdapter;

                    playlist.moveToNext(AdvanceReason.MANUAL);
                    listAdapter = (BaseAdapter) getListAdapter();
                    if (listAdapter != null)
                        listAdapter.notifyDataSetChanged();
                }
                else
                {
                    Toast.makeText(this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }

            // Shuffle and repeat mode getting set on a single tap.
            else if (viewId == R.id.indicator_shuffle_box)
            {
                PlaylistMode savedPlaylistMode = getPlaylistMode();

                // Anything other than SEQUENTIAL, shuffle included, switches back to SEQUENTIAL.
                if (savedPlaylistMode == PlaylistMode.SEQUENTIAL)
                {
                    setPlaylistMode(PlaylistMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setPlaylistMode(PlaylistMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (viewId == R.id.indicator_repeat_box)
            {
                RepeatMode savedRepeatMode = getRepeatMode();

                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each
                // step.
                switch (savedRepeatMode)
                {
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
    }


    @Override
    public boolean onContextItemSelected(android.view.MenuItem menuItem) {
        // The item id is the list position stored by onCreateContextMenu and the group id selects
        // the action; an id of -1 goes straight to the default handling.
        final int selectedItem = menuItem.getItemId();

        if (selectedItem == -1)
        {
            return (super.onContextItemSelected(menuItem));
        }

        AudioItem item = null;
        boolean actionTaken = true;
        // Adding listOffset turns the visible row into a playlist index, as onCreateContextMenu
        // does.
        int position = listOffset + selectedItem;

        switch (menuItem.getGroupId()) {
            case 1:
                if (ringtoneEnabled)
                    setRingtone(position,
                            RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                if (notificationEnabled)
                    setRingtone(position,
                            RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                if (alarmEnabled)
                    setRingtone(position,
                            RingtoneManager.TYPE_ALARM);
                break;

            case 4:                    
                if (shareEnabled)
                {
                    Intent intent = null;

                    // Shares the chosen item's description, not the playing track's; a missing
                    // playlist or item shows a toast and starts nothing.
                    if (playlist != null)
                    {
                        item = playlist.getItem(position);
                        if (item != null)
                        {
                            String nowPlayingText = buildNowPlayingText(item);

                            if (nowPlayingText.length() == 0)
                            {
                                nowPlayingText = getString(R.string.listening_to,
                                        ActivityHelper.getAppName(this,
                                                themeRequest));
                            }

                            // Share this track.
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                        }
                        else
                        {
                            Toast.makeText(this,
                                R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this,
                            R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null)
                        startActivity(intent);
                }
                break;

            // Stores the item and shows progress dialog 3; its onPrepareDialog starts the metadata
            // fetch for trackInfoItem.
            case 6:
                if (playlist != null)
                {
                    item = playlist.getItem(position);
                    if (item != null)
                    {
                        item.getType().isLiveStream();
                        trackInfoItem = item;
                        showDialog(3);
                    }
                }
                break;

            case 11:
                if (playlist != null)
                {
                    item = playlist.getItem(position);
                    if (item != null)
                    {
                        // Only downloadable non-live items are fetched; a bound cache service gets
                        // a direct call, otherwise a DOWNLOAD intent starts it. This group
                        // downloads with autoplay on.
                        if (item.isDownloadable() && !item.getType().isLiveStream())
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.startDownload(item.getUri(),
                                        false, true);
                            }
                            else
                            {
                                Intent cacheIntent =
                                        new Intent("com.garvalix.mp3.sansinternet.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(),
                                                AudioCacheService.class);

                                cacheIntent.putExtra(
                                        "com.garvalix.mp3.sansinternet.extra.FROM_URI",
                                        item.getUri());
                                cacheIntent.putExtra(
                                        "com.garvalix.mp3.sansinternet.extra.AUTOPLAY",
                                        true);
                                startService(cacheIntent);
                            }
                        }
                    }
                }
                break;

            case 12:
                if (playlist != null)
                {
                    item = playlist.getItem(position);
                    if (item != null)
                    {
                        // Same as the previous group but with autoplay off.
                        if (item.isDownloadable() && !item.getType().isLiveStream())
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.startDownload(item.getUri(),
                                        false, false);
                            }
                            else
                            {
                                Intent cacheIntent =
                                        new Intent("com.garvalix.mp3.sansinternet.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(),
                                                AudioCacheService.class);

                                cacheIntent.putExtra(
                                        "com.garvalix.mp3.sansinternet.extra.FROM_URI", item.getUri());
                                cacheIntent.putExtra(
                                        "com.garvalix.mp3.sansinternet.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                            }
                        }
                    }
                }
                break;

            case 13:
                // Cancelling needs a bound cache service; without one the choice does nothing.
                if (playlist != null && audioCacheService != null)
                {
                    item = playlist.getItem(position);
                    if (item != null)
                        audioCacheService.cancelDownload(item.getUri());
                }
                break;

            // Both of these groups play the chosen track through playTrack.
            case 14:
                playTrack(position);
                break;
            case 15:
                playTrack(position);
                break;

            case 16:
                if (audioService != null)
                {
                    boolean playlistSync =
                            (playlist != null &&
                            playlist.isSamePlaylist(audioService.getPlaylist()));

                    // Pause is only sent when the service is on this playlist and the chosen row
                    // is its current track.
                    if (playlistSync && playlist.isCurrentIndex(position))
                    {
                        audioService.syncPlaylist();
                        audioService.setAutoResume(false);

                        Intent intent = new Intent(audioService.getPauseAction(),
                                null, Audio71350.this, audioService.getClass());

                        startService(intent);
                    }
                }
                break;

            case 17:
                if (audioService != null)
                {
                    boolean playlistSync =
                            (playlist != null &&
                            playlist.isSamePlaylist(audioService.getPlaylist()));

                    // Stop uses the same check as pause: this playlist and the current track only.
                    if (playlistSync && playlist.isCurrentIndex(position))
                    {
                        audioService.syncPlaylist();
                        audioService.setAutoResume(false);

                        Intent intent = new Intent(audioService.getStopAction(),
                                null, Audio71350.this, audioService.getClass());

                        startService(intent);
                    }
                }
                break;
            case 18:
                if (audioService != null && playlist != null)
                {
                    boolean playlistSync =
                            playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean changed = false;

                    // On the playing track the player seeks to 0 and the cached progress is
                    // zeroed; on any other track only the cached progress is zeroed, which needs
                    // the cache service. The list is redrawn only when something changed.
                    if (playlistSync && playlist.isCurrentIndex(position))
                    {
                        audioService.syncPlaylist();
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null)
                            audioCacheService.setProgress(playlist.getItemUri(position), 0);
                        changed = true;
                    }
                    else if (audioCacheService != null)
                    {
                        audioCacheService.setProgress(playlist.getItemUri(position), 0);
                        changed = true;
                    }
                    if (changed)
                    {
                        BaseAdapter listAdapter = (BaseAdapter) getListAdapter();

                        if (listAdapter != null)
                            listAdapter.notifyDataSetChanged();
                    }
                }
                break;
            case 19:
                if (playlist != null)
                {
                    item = playlist.getItem(position);
                    if (item != null)
                    {
                        // Deletion goes through the bound cache service or, when unbound, a DELETE
                        // intent carrying the item's URI.
                        if (audioCacheService != null)
                        {
                            audioCacheService.deleteItem(item.getUri());
                        }
                        else
                        {
                            Intent cacheIntent =
                                    new Intent("com.garvalix.mp3.sansinternet.AudioCache.action.DELETE",
                                            null, getApplicationContext(),
                                            AudioCacheService.class);

                            cacheIntent.putExtra("com.garvalix.mp3.sansinternet.extra.FROM_URI",
                                    item.getUri());
                            startService(cacheIntent);
                        }
                    }
                }
                break;

            default:
                actionTaken = false;
        }

        // If nothing happened, we'll send the event to our parent for handling.
        if (!actionTaken)
            actionTaken = super.onContextItemSelected(menuItem);
        return actionTaken;
    }


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Builds the controls and list, restores saved state, then gets the playlist: through the
        // manager when the resources are expandable, or directly from the resources otherwise.
        // While the manager is already loading nothing new is requested, since the receiver will
        // deliver the result.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audio_list);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        boolean hasTrackInfo = false;

        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the inflated controls' own root id instead of replacing it with the
            // stub's id.
            stub.setInflatedId(ViewStub.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            } else {
                final TextView trackTitleView =
                        (TextView) inflated.findViewById(R.id.track_title);

                if (trackTitleView != null) {
                    // An IllegalArgumentException from the colour parser is ignored, leaving the
                    // layout's own text colour.
                    try {
                        trackTitleView.setTextColor(ColorParser
                                .parse("#bebebe"));
                    } catch (IllegalArgumentException iae) {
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

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);

        View shuffleButton =
                findViewById(R.id.indicator_shuffle_box);
        if (shuffleButton != null)
            shuffleButton.setOnClickListener(this);

        View repeatButton =
                findViewById(R.id.indicator_repeat_box);
        if (repeatButton != null)
            repeatButton.setOnClickListener(this);
        // Get theme.
        if (themeRequest == -1)
        {
            themeRequest = ActivityHelper.getThemeId(this);
        }
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
        {
            ActivityHelper.styleActionBar(actionBar,
                    sStyler.getStyle(this, "classic"));
        }

        final ListView listView = getListView();

        // Long presses on list rows open the menu built in onCreateContextMenu.
        registerForContextMenu(listView);

        backgroundImage = (ImageView) findViewById(R.id.background_image);
        if (backgroundImage != null)
        {
            ImageBinder.setImage(backgroundImage,
                    getResources(),
                    R.drawable.audio71350_background_image);
        }

        final View backgroundFrosting = findViewById(R.id.background_frosting);
        if (backgroundFrosting != null)
            backgroundFrosting.setBackgroundColor(0x7F333333);

        // The keys here must match those written in onSaveInstanceState, including "LastBad7Html";
        // a restored title is shown at once.
        if (savedInstanceState != null)
        {
            showingTrackInfo =
                    savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem =
                    (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // Pending track info means either the dialog was showing or a fetch was in progress
            // when the state was saved.
            hasTrackInfo = showingTrackInfo || trackInfoItem != null;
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
            startProgressWhenReady =
                    savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needsRefreshAction =
                    savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable =
                    savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        this.needsListRefresh = false;

        // When the manager is already loading, another request would duplicate it; the receiver
        // will still deliver its result to this new activity.
        final boolean syncing = Audio71350_PlaylistManager.isLoading(this);

        if (!syncing)
        {
            this.playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio71350_track_types,
                    R.array.Audio71350_track_files);
            if (this.playlistExpandable)
            {
                // Accepted age is 0 while restoring track info, or 86400000 ms, i.e. 24 hours,
                // otherwise.
                this.needsRefreshAction = true;
                /*
                 * Accept a saved playlist up to a day old, unless we are
                 * restoring track info, in which case always reload it.
                 */
                requestPlaylistLoad((showingTrackInfo || hasTrackInfo) ?
                        0L :
                        86400000L);
            }
            else
            {
                // Non-expandable resources are built into the playlist synchronously, so the list
                // is filled at once and no manager round trip happens.
                playlist = new PlaylistExpander(this)
                        .setPath("Audio71350/playlist_488280_503402_71350")
                        .setResources(this,
                                R.array.Audio71350_track_files,
                                R.array.Audio71350_track_titles,
                                R.array.Audio71350_track_descriptions,
                                R.array.Audio71350_track_types)
                        .setOrder(PlaylistOrder.AUTOMATIC)
                        .setPlaylistMode(getPlaylistMode())
                        .setRepeatMode(getRepeatMode())
                        .setOwner(getClass().getName())
                        .build();
                refreshList(listView);
            }
        }
        // In case we're in the middle of a refresh.
        else
        {
            // On a fresh start the flags are recomputed; after a restart they already came from
            // the saved state.
            if (savedInstanceState == null)
            {
                needsRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio71350_track_types,
                        R.array.Audio71350_track_files);
            }
            // Resumes the refresh spinner if an expansion is still running.
            if (Audio71350_PlaylistManager.isExpanding(this))
                showRefreshProgress();
        }


        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        ActivityLifecycleHelper.onCreate(this, (LinearLayout)findViewById(R.id.contentLayout));
        AppStyler.apply(this);
        WindowManager windowMgr = ((WindowManager)getSystemService(Context.WINDOW_SERVICE));
        // The current rotation is recorded in lastRotation.
        Display display = windowMgr.getDefaultDisplay();

        if (display != null)
            lastRotation = display.getRotation();
    }


    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
            ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        // The menu item id is the visible row, and the playlist index adds listOffset; an invalid
        // index gives a menu with no items.
        AdapterView.AdapterContextMenuInfo info =
                (AdapterView.AdapterContextMenuInfo) menuInfo;
        int actualIndex = info.position + listOffset;

        // Make a dynamic menu based on the selected item.
        if (playlist != null && playlist.isValidIndex(actualIndex))
        {
            AudioItem audioItem =
                    playlist.getItem(actualIndex);

            // Track info is offered only when the playlist returns an item; the header falls back
            // to a generic title.
            if (audioItem != null)
            {
                menu.setHeaderTitle(audioItem.getTitle());
                menu.add(6, info.position, 0,
                        R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Add an option to set the sound as the phone's ringtone.
            if (ringtoneEnabled && hasTelephony())
                menu.add(1, info.position, 0,
                        R.string.audio_context_menu_ringtone);

            // Add an option to set the sound as a notification.
            if (notificationEnabled)
                menu.add(2, info.position, 0,
                        R.string.audio_context_menu_notification_sound);

            // Add an option to set the sound as an alarm.
            if (alarmEnabled)
                menu.add(3, info.position, 0, R.string.audio_context_menu_alarm_sound);

            // Add an option to share the track.
            if (shareEnabled)
                menu.add(4, info.position, 0, R.string.audio_context_menu_share);
        }
    }


    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;

        // Activity-managed dialogs: 0 comes from DialogFactory, 2 is the track info view built
        // once and kept in trackInfoView for onPrepareDialog, and 3 is the indeterminate progress
        // shown while track info loads.
        switch (id)
        {
            case 0:
                dialog = DialogFactory.create(this);
                break;

            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);

                trackInfoView =
                        inflater.inflate(R.layout.audio_track_info, null);
                dialog = (new AlertDialog.Builder(this)
                                .setTitle(R.string.track_info_dialog_title)
                                .setView(trackInfoView)
                                .setPositiveButton(android.R.string.ok,
                                        new StopOnClickListener2(this))
                                .setOnCancelListener(new StopOnCancelListener2(this)))
                                .create();
                break;

            case 3:
                ProgressDialog progressDialog =
                        new ProgressDialog(this);

                dialog = progressDialog;
                progressDialog.setMessage(
                        getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(
                        new CancelTaskListener(this));
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return (dialog);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // The share intent is built when the menu is created, so it describes the track playing at
        // that moment.
        MenuInflater inflater = getSupportMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        /*
         *  Sharing support code.
         */
        if (shareProviderEnabled)
        {
            final MenuItem shareItem =
                    menu.findItem(R.id.share);
            final ShareActionProvider actionProvider;

            if (shareItem != null)
            {
                actionProvider =
                        (ShareActionProvider)shareItem.getActionProvider();

                if (actionProvider != null)
                {
                    actionProvider.setShareHistoryFileName("share_history.xml");
                    actionProvider.setShareIntent(buildShareIntent());
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // The default menu is inflated after the share item, so its items follow the audio items.
        inflater.inflate(R.menu.default_options_menu, menu);

        /*
         * If we need a refresh action, then we will use this item throughout
         * the use of this activity to launch and terminate an indeterminate
         * progress.
         */
        if (needsRefreshAction)
        {
            // The refresh item is kept as the spinner host; a spinner requested earlier starts
            // now.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
                showRefreshProgress();
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return (super.onCreateOptionsMenu(menu));
    }


    @Override
    protected void onDestroy()
    {
        // Cancels any metadata task with interruption and drops references to the service and the
        // background image so they are not kept by this destroyed activity.
        ActivityLifecycleHelper.onDestroy(this);
        super.onDestroy();

        AudioService audioService = this.audioService;

        if (metadataTask != null)
        {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        trackInfoItem = null;
        this.audioService = null;
        if (backgroundImage != null)
        {
            backgroundImage.setImageDrawable(null);
            backgroundImage.setBackgroundDrawable(null);
            backgroundImage = null;
        }
    }


    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // Negative indexes are ignored; the adjusted index plays through playTrack.
        int actualIndex = listOffset + position;

        if (actualIndex >= 0)
        {
                playTrack(actualIndex);
        }
        super.onListItemClick(l, v, position, id);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean actionTaken = true;

        switch (item.getItemId())
        {
            case R.id.stop:
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, Audio71350.this, audioService.getClass());

                    startService(intent);
                }
                break;

            // The list position is saved first so refreshList restores it once the expanded
            // playlist arrives.
            case R.id.refresh:
                // Rebuild the playlist from our array resources.
                saveListPosition();
                expandPlaylist();
                break;

            case R.id.share:
                startActivity(buildShareIntent());
                break;

            // The shuffle items return false after changing the mode, so the helper and the
            // default handling also see them.
            case R.id.shuffle_mode_on:
                setPlaylistMode(PlaylistMode.SHUFFLE, null);
                actionTaken = false;
                break;

            case R.id.shuffle_mode_off:
                setPlaylistMode(PlaylistMode.SEQUENTIAL, null);
                actionTaken = false;
                break;

            // Repeat items need a playlist; without one they return false and fall through to the
            // helper and default handling.
            case R.id.repeat_mode_off:
                if (playlist != null)
                    setRepeatMode(RepeatMode.OFF, null);
                else
                    actionTaken = false;
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                else
                    actionTaken = false;
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                else
                    actionTaken = false;
                break;

            case R.id.goto_current_track:
                if (playlist != null)
                {
                    AudioService audioService = this.audioService;
                }
                // This choice always shows the no-current-track toast.
                Toast.makeText(this,
                        R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            default:
                actionTaken = false;
        }
        // Items not handled here go to ActivityHelper and then to the default handling.
        if (actionTaken || ActivityHelper.handleOptionsItem(this, item))
            return (true);
        return (super.onOptionsItemSelected(item));
    }


    @Override
    protected void onPause()
    {
        // The list position is saved on every pause, so refreshList can restore it later.
        ActivityLifecycleHelper.onPause(this);
        super.onPause();
        saveListPosition();
        isPaused = false;
    }


    @Override
    protected void onPrepareDialog(int id, Dialog d)
    {
        super.onPrepareDialog(id, d);

        // Dialog 2 is filled from the trackInfo strings; dialog 3 starts the metadata fetch for
        // trackInfoItem.
        switch (id)
        {
            case 2:
            {
            	TextView txt;
            	
            	// The dialog is filled only when track info is marked as showing and its view
            	// exists; otherwise it keeps its previous contents.
            	if (showingTrackInfo && this.trackInfoView != null)
                {
                    txt = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (txt != null)
                    {
                        // A null or empty title shows the no-title text instead.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                            txt.setText(trackInfoTitle);
                        else
                            txt.setText(getString(R.string.track_has_no_title));
                    }

                    final View artistHeadingView =
                            trackInfoView.findViewById(R.id.artist_heading);
                    final View artistLineView =
                            trackInfoView.findViewById(R.id.artist_line);
                    final TextView artistTextView =
                            (TextView) trackInfoView.findViewById(R.id.artist_text);

                    // Each following row uses the same rule: heading, line and text become visible
                    // with a non-empty value and GONE otherwise, so missing fields take no space.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                    {
                        if (artistHeadingView != null)
                            artistHeadingView.setVisibility(View.VISIBLE);
                        if (artistLineView != null)
                            artistLineView.setVisibility(View.VISIBLE);
                        if (artistTextView != null)
                        {
                            artistTextView.setText(trackInfoArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (artistHeadingView != null)
                            artistHeadingView.setVisibility(View.GONE);
                        if (artistLineView != null)
                            artistLineView.setVisibility(View.GONE);
                        if (artistTextView != null)
                            artistTextView.setVisibility(View.GONE);
                    }

                    final View albumHeadingView =
                            trackInfoView.findViewById(R.id.album_heading);
                    final View albumLineView =
                            trackInfoView.findViewById(R.id.album_line);
                    final TextView albumTextView =
                            (TextView) trackInfoView.findViewById(R.id.album_text);

                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                    {
                        if (albumHeadingView != null)
                            albumHeadingView.setVisibility(View.VISIBLE);
                        if (albumLineView != null)
                            albumLineView.setVisibility(View.VISIBLE);
                        if (albumTextView != null)
                        {
                            albumTextView.setText(trackInfoAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (albumHeadingView != null)
                            albumHeadingView.setVisibility(View.GONE);
                        if (albumLineView != null)
                            albumLineView.setVisibility(View.GONE);
                        if (albumTextView != null)
                            albumTextView.setVisibility(View.GONE);
                    }

                    final View yearHeadingView =
                            trackInfoView.findViewById(R.id.year_heading);
                    final View yearLineView =
                            trackInfoView.findViewById(R.id.year_line);
                    final TextView yearTextView =
                            (TextView) trackInfoView.findViewById(R.id.year_text);

                    if (trackInfoYear != null && trackInfoYear.length() > 0)
                    {
                        if (yearHeadingView != null)
                            yearHeadingView.setVisibility(View.VISIBLE);
                        if (yearLineView != null)
                            yearLineView.setVisibility(View.VISIBLE);
                        if (yearTextView != null)
                        {
                            yearTextView.setText(trackInfoYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (yearHeadingView != null)
                            yearHeadingView.setVisibility(View.GONE);
                        if (yearLineView != null)
                            yearLineView.setVisibility(View.GONE);
                        if (yearTextView != null)
                            yearTextView.setVisibility(View.GONE);
                    }

                    final View shoutcastHeadingView =
                            trackInfoView.findViewById(R.id.shoutcast_heading);
                    final View shoutcastLineView =
                            trackInfoView.findViewById(R.id.shoutcast_line);
                    final TextView shoutcastTextView =
                            (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                    {
                        if (shoutcastHeadingView != null)
                            shoutcastHeadingView.setVisibility(View.VISIBLE);
                        if (shoutcastLineView != null)
                            shoutcastLineView.setVisibility(View.VISIBLE);
                        if (shoutcastTextView != null)
                        {
                            shoutcastTextView.setText(trackInfoShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (shoutcastHeadingView != null)
                            shoutcastHeadingView.setVisibility(View.GONE);
                        if (shoutcastLineView != null)
                            shoutcastLineView.setVisibility(View.GONE);
                        if (shoutcastTextView != null)
                            shoutcastTextView.setVisibility(View.GONE);
                    }

                    final View descriptionHeadingView =
                            trackInfoView.findViewById(R.id.description_heading);
                    final View descriptionLineView =
                            trackInfoView.findViewById(R.id.description_line);
                    final TextView descriptionTextView =
                            (TextView) trackInfoView.findViewById(R.id.description_text);

                    if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                    {
                        if (descriptionHeadingView != null)
                            descriptionHeadingView.setVisibility(View.VISIBLE);
                        if (descriptionLineView != null)
                            descriptionLineView.setVisibility(View.VISIBLE);
                        if (descriptionTextView != null)
                        {
                            descriptionTextView.setText(trackInfoDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);

                            final ScrollView scrollView =
                                    (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                            if (scrollView != null)
                            {
                                // The scroll is posted so it runs after the dialog has laid out
                                // the new text.
                                scrollView.post(new ScrollToPositionRunnable2(this, scrollView));
                            }
                        }
                    }
                    else
                    {
                        if (descriptionHeadingView != null)
                            descriptionHeadingView.setVisibility(View.GONE);
                        if (descriptionLineView != null)
                            descriptionLineView.setVisibility(View.GONE);
                        if (descriptionTextView != null)
                            descriptionTextView.setVisibility(View.GONE);
                    }
                }
                break;
            }
            case 3:
            {
                // A null item posts the error runnable instead of fetching.
                final AudioItem item = trackInfoItem;

                if (item != null)
                {
                    // Live streams fetch remote info for their URI unless hasNewHtml rejects it,
                    // in which case empty metadata is shown at once.
                    if (item.getType().isLiveStream())
                    {
                        // Live streams get their info from the stream's status page.
                        if (hasNewHtml(item.getUri()))
                        {
                            trackInfoItem = item;
                            final ServiceTrackCallback callback = new ServiceTrackCallback(this, item);
                            final RemoteInfoTask remoteInfoTask = new RemoteInfoTask(callback);

                            metadataTask = remoteInfoTask;
                            remoteInfoTask.execute(new String[] { item.getUri() });
                        }
                        else
                        {
                            showTrackMetadataRequest(item, ShoutcastMetadata.empty());
                        }
                    }
                    else
                    {
                        // Other tracks read tags from the file: an asset through its file
                        // descriptor, anything else through its URI.
                        trackInfoItem = item;

                        final PlayTrackInfoListener2 callback = new PlayTrackInfoListener2(this, item);

                        if (item.isAsset())
                        {
                            final AssetInfoTask assetInfoTask = new AssetInfoTask(callback);

                            metadataTask = assetInfoTask;
                            try
                            {
                                final String fileName = item.getUri();
                                final String folderName = playlist.getFolder();

                                // Open the asset from our folder or from the
                                // root assets, depending on the folder name.
                                final String assetPath =
                                        (folderName != null && !"".equals(folderName)) ?
                                                folderName + "/" + fileName : fileName;

                                assetInfoTask.execute(new AssetFileDescriptor[] { getAssets().openFd(assetPath) });
                            }
                            catch (IOException ioex)
                            {
                                // When the asset cannot be opened the request state is cleared and
                                // a runnable is posted instead of a task result.
                                ioex.printStackTrace();
                                metadataTask = null;
                                trackInfoItem = null;
                                if (uiHandler != null)
                                    uiHandler.post(new PlayTrackRunnable3(this, item));
                            }
                        }
                        else
                        {
                            final LocalInfoTask fileInfoTask = new LocalInfoTask(callback);

                            metadataTask = fileInfoTask;
                            fileInfoTask.execute(new String[] { item.getUri() });
                        }
                    }
                }
                else
                {
                    if (uiHandler != null)
                        uiHandler.post(new TrackInfoErrorRunnable2(this));
                }
                break;
            }
        }
    }


    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Each submenu checks the item matching the stored mode; repeat modes outside the three
        // known ones check off.
        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenu != null)
        {
            SubMenu submenu = shuffleMenu.getSubMenu();
            if (submenu != null)
            {
                PlaylistMode shuffleMode = getPlaylistMode();
                MenuItem item = submenu.findItem(
                        (shuffleMode == PlaylistMode.SEQUENTIAL) ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);

                if (item != null)
                    item.setChecked(true);
            }
        }
        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if (repeatMenu != null)
        {
            SubMenu submenu = repeatMenu.getSubMenu();
            if (submenu != null)
            {
                MenuItem item;
                int menuId = R.id.repeat_mode_off;
                RepeatMode repeatMode = getRepeatMode();

                switch (repeatMode)
                {
                    case OFF:
                        menuId = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        menuId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        menuId = R.id.repeat_mode_all;
                        break;

                    default:
                        menuId = R.id.repeat_mode_off;
                        break;
                }
                item = submenu.findItem(menuId);
                if (item != null)
                    item.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }


    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Only expandable playlists reload: an EXPANDED status expands again, a SAVED status loads
        // the file if it is at most 24 hours old, and any other status does nothing.
        if (playlistExpandable)
        {
            PlaylistStatus playlistStatus;

            ActivityLifecycleHelper.onRestart();
            playlistStatus = Audio71350_PlaylistManager.readStatus(this);

            if (playlistStatus == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (playlistStatus == PlaylistStatus.SAVED)
            {
                requestPlaylistLoad(86400000L);
            }
        }
    }


    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
        // Applied in onResume, after the list adapter exists.
        savedListState = savedInstanceState.getParcelable("listState");
    }


    @Override
    protected void onResume()
    {
        super.onResume();

        // Restore the list position saved with the instance state.
        if (savedListState != null)
        {
            // Applied once, then cleared so later resumes keep the current scroll.
            this.getListView().onRestoreInstanceState(savedListState);
            savedListState = null;
        }
        ActivityLifecycleHelper.onResume(this);
    }


    @Override
    public Object onRetainNonConfigurationInstance()
    {
        // Set before a configuration change hands over the instance; onPause sets it back to
        // false.
        isPaused = true;
        return super.onRetainNonConfigurationInstance();
    }


    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // The list state is written together with the track info, flags and title that onCreate
        // reads back.
        savedListState = getListView().onSaveInstanceState();
        outState.putParcelable("listState", savedListState);
        if (trackInfoItem != null)
        {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null)
        {
            final View scrollView =
                    this.trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null)
            {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needsRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }


    @Override
    protected void onStart()
    {
        // Binding starts only when the audio service is neither bound nor binding, and the cache
        // service is bound in the same step. Receivers are registered only when their field is
        // null, which onStop guarantees for the next start.
        super.onStart();
        ActivityLifecycleHelper.onStart(this);
        getSupportActionBar();
        playbackType =
                PodcastPreferences.getPlayerType(this);

        // Bind the audio service if it hasn't been bound yet.
        if (!serviceBound && !serviceBinding)
        {
            // Set before binding so a repeated onStart before the connection completes does not
            // bind again.
            serviceBinding = true;

            Intent serviceIntent;

            // Start the audio service if it isn't started already.
            serviceIntent =
                    new Intent("com.garvalix.mp3.sansinternet.audio.action.START", null,
                        Audio71350.this, AudioService.class);
            // A START intent is used for binding, carrying player type 0 as the play button does.
            serviceIntent.putExtra("com.garvalix.mp3.sansinternet.extra.PLAYER_TYPE",
                    0);
            bindService(serviceIntent, audioServiceConnection,
                        Context.BIND_AUTO_CREATE);
            bindService(new Intent("com.garvalix.mp3.sansinternet.AudioCache.action.START", null,
                        Audio71350.this, AudioCacheService.class),
                        audioCacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Build an intent filter and register it if we haven't already done so.
        if (audioServiceReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter(
                    "com.garvalix.mp3.sansinternet.broadcast.STATE_CHANGED");

            intentFilter.addAction("com.garvalix.mp3.sansinternet.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.garvalix.mp3.sansinternet.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.garvalix.mp3.sansinternet.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.garvalix.mp3.sansinternet.broadcast.ERROR");
            // The default category is added to each filter alongside its actions.
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new Audio71350$AudioServiceReceiver(this);
            if (audioServiceReceiver != null)
                this.registerReceiver(audioServiceReceiver, intentFilter);
        }

        // Build an intent filter for SetRingtoneService events.
        if (setRingtoneReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter(
                    "com.garvalix.mp3.sansinternet.SetRingtoneService.RINGTONE_SET");

            intentFilter.addAction("com.garvalix.mp3.sansinternet.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new Audio71350$SetRingtoneReceiver(this);
            if (setRingtoneReceiver != null)
                this.registerReceiver(setRingtoneReceiver, intentFilter);
        }

        if (playlistManagerReceiver == null)
        {
            IntentFilter intentFilter =
                    new IntentFilter("com.garvalix.mp3.sansinternet.Audio71350.PlaylistManager.broadcast.PLAYLIST_LOADED");

            intentFilter.addAction("com.garvalix.mp3.sansinternet.Audio71350.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.garvalix.mp3.sansinternet.Audio71350.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.garvalix.mp3.sansinternet.Audio71350.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.garvalix.mp3.sansinternet.Audio71350.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new Audio71350$PlaylistManagerReceiver(Audio71350.this);
            if (playlistManagerReceiver != null)
                registerReceiver(playlistManagerReceiver, intentFilter);
        }

        // Update the play button appropriately.
        updateSeekBar();
    }


    @Override
    protected void onStop()
    {
        // Saves an expandable playlist unless the manager is already saving, then stops the track
        // info task, unbinds both services, unregisters all three receivers and clears cached
        // views, so onStart can redo each step.
        super.onStop();

        // Save the playlist unless the playlist manager is already saving it.
        if (playlistExpandable && !Audio71350_PlaylistManager.isSaving(this))
            savePlaylist();
        
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        // The audio connection is unbound when bound or still binding, then both flags are reset
        // for the next onStart.
        if (serviceBound || serviceBinding)
        {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        // The cache connection is unbound on every stop.
        unbindService(audioCacheConnection);
        cacheServiceBound = false;

        // Unregister our receivers explicitly.
        if (audioServiceReceiver != null)
        {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null)
        {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null)
        {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Clearing these makes the next updateSeekBar and setTrackTitle look the views up again.
        trackTitleView = null;
        seekBar = null;
        // Stops the spinner and drops any pending start request.
        hideRefreshProgress();

        ActivityLifecycleHelper.onStop(this);
    }


    @Override
    protected void onUserLeaveHint()
    {
        AudioService audioService = this.audioService;
    }
}
