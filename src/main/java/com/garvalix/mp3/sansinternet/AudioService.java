package com.garvalix.mp3.sansinternet;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * Plays the playlist a screen hands it, one track at a time, with a MediaPlayer. Screens bind to
 * it to read its state and start it with the intents of its action getters; every change is
 * broadcast with CATEGORY_DEFAULT to the screens' AudioServiceReceivers. The player state is also
 * written into the playlist, which the screens save and the list rows show.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    private static final String ACTION_PLAY = "com.garvalix.mp3.sansinternet.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.garvalix.mp3.sansinternet.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.garvalix.mp3.sansinternet.audio.action.STOP";
    private static final String ACTION_NEXT = "com.garvalix.mp3.sansinternet.audio.action.NEXT";
    private static final String ACTION_PREVIOUS = "com.garvalix.mp3.sansinternet.audio.action.PREVIOUS";

    private static final String EXTRA_TRACK_INDEX = "com.garvalix.mp3.sansinternet.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "com.garvalix.mp3.sansinternet.extra.PLAYER_TYPE";

    private Playlist playlist;
    private AudioItem currentItem;
    private PlayerState state = PlayerState.Stopped;
    private MediaPlayer player;
    private int playerType;
    private String nowPlayingText = "";
    /**
     * Set by a pause, so that playing the paused track again resumes it. Screens clear it before
     * playing a track the user picked, which then starts from the beginning.
     */
    private boolean autoResume;

    @Override
    public IBinder onBind(Intent intent) {
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        return new ServiceBinder(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        if (ACTION_PLAY.equals(action)) {
            play(intent.getIntExtra(EXTRA_TRACK_INDEX, 0));
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null) {
                int index = playlist.getCurrentIndex();
                playlist.moveToNext(AdvanceReason.MANUAL);
                // At the end of the list, without ALL_TRACKS, the current track goes on.
                if (playlist.getCurrentIndex() != index)
                    startTrack(playlist.getCurrentIndex());
            }
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null) {
                int index = playlist.getCurrentIndex();
                playlist.moveToPrevious();
                if (playlist.getCurrentIndex() != index)
                    startTrack(playlist.getCurrentIndex());
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        super.onDestroy();
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** The playlist the next commands act on; syncPlaylist follows. */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /** Writes the player state into the playlist just handed over, so its rows show it. */
    public void syncPlaylist() {
        if (playlist != null)
            playlist.setPlayerState(state);
    }

    public void setAutoResume(boolean autoResume) {
        this.autoResume = autoResume;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public PlayerState getState() {
        return state;
    }

    /** Nothing has been played yet, or the last track was stopped or failed. */
    public boolean isStopped() {
        return state == PlayerState.Stopped;
    }

    public boolean isPaused() {
        return state == PlayerState.Paused;
    }

    public boolean isPlaying() {
        return state == PlayerState.Playing;
    }

    /** A track is loaded in the player, so duration and position can be read. */
    public boolean isPrepared() {
        return state == PlayerState.Playing || state == PlayerState.Paused;
    }

    /** The loaded track is played from its URL rather than from a file of the app. */
    public boolean isStreaming() {
        return isPrepared() && currentItem != null && !currentItem.isAsset();
    }

    /** In ms, or -1 while no track is loaded. */
    public int getDuration() {
        return isPrepared() ? player.getDuration() : -1;
    }

    /** In ms, or -1 while no track is loaded. */
    public int getPosition() {
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    public void seekTo(int ms) {
        if (isPrepared()) {
            player.seekTo(ms);
            Intent intent = newBroadcast("com.garvalix.mp3.sansinternet.broadcast.POSITION_CHANGED");
            intent.putExtra("com.garvalix.mp3.sansinternet.extra.SEEK_POSITION", ms);
            sendBroadcast(intent);
        }
    }

    public RepeatMode getRepeatMode() {
        return playlist != null ? playlist.getRepeatMode() : RepeatMode.OFF;
    }

    public void setRepeatMode(RepeatMode repeatMode) {
        if (playlist != null)
            playlist.setRepeatMode(repeatMode);
    }

    public PlaylistMode getPlaylistMode() {
        return playlist != null ? playlist.getPlaylistMode() : PlaylistMode.SEQUENTIAL;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    /** Resumes the paused track when it is the one asked for, else starts the track. */
    private void play(int index) {
        if (playlist == null || !playlist.isValidIndex(index))
            return;
        if (autoResume && state == PlayerState.Paused && AudioItem.isSame(playlist.getItem(index), currentItem)) {
            playlist.setCurrentIndex(index);
            player.start();
            setState(PlayerState.Playing);
        } else {
            startTrack(index);
        }
    }

    private void pause() {
        if (state == PlayerState.Playing) {
            player.pause();
            autoResume = true;
            setState(PlayerState.Paused);
        }
    }

    private void stop() {
        releasePlayer();
        setState(PlayerState.Stopped);
        setNowPlayingText("");
        stopSelf();
    }

    /**
     * Loads the track at this index into a new player and plays it once prepared. An asset track
     * is opened from the playlist's folder, any other track from its URL.
     */
    private void startTrack(int index) {
        releasePlayer();
        autoResume = false;
        playlist.setCurrentIndex(index);
        currentItem = playlist.getItem(index);
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (currentItem.isAsset()) {
                String folder = playlist.getFolder();
                String path = (folder != null && folder.length() > 0) ? folder + "/" + currentItem.getUri() : currentItem.getUri();
                AssetFileDescriptor descriptor = getAssets().openFd(path);
                player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
                descriptor.close();
            } else {
                player.setDataSource(currentItem.getUri());
            }
            player.prepareAsync();
        } catch (IOException e) {
            fail(e.getMessage());
            return;
        }
        sendBroadcast(newBroadcast("com.garvalix.mp3.sansinternet.broadcast.TRACK_CHANGED"));
        setNowPlayingText(currentItem.getTitle());
        setState(PlayerState.Preparing);
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        player.start();
        setState(PlayerState.Playing);
    }

    /** Moves on by the repeat mode: OFF stops after the last track of the play order. */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        int index = playlist.getCurrentIndex();
        playlist.moveToNext(AdvanceReason.COMPLETED);
        if (getRepeatMode() == RepeatMode.OFF && playlist.getCurrentIndex() == index)
            stop();
        else
            startTrack(playlist.getCurrentIndex());
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        fail("MediaPlayer error " + what + " (" + extra + ")");
        return true;
    }

    /** Drops the track and tells the screens why, after the Stopped state so the text stays. */
    private void fail(String reason) {
        releasePlayer();
        setState(PlayerState.Stopped);
        String title = currentItem != null ? currentItem.getTitle() : "";
        Intent intent = newBroadcast("com.garvalix.mp3.sansinternet.broadcast.ERROR");
        intent.putExtra("com.garvalix.mp3.sansinternet.extra.ERROR_MESSAGE", "Unable to play " + title + ": " + reason);
        sendBroadcast(intent);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(PlayerState state) {
        this.state = state;
        if (playlist != null)
            playlist.setPlayerState(state);
        Intent intent = newBroadcast("com.garvalix.mp3.sansinternet.broadcast.STATE_CHANGED");
        intent.putExtra("com.garvalix.mp3.sansinternet.extra.STATE", state.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        sendBroadcast(intent);
    }

    private void setNowPlayingText(String text) {
        nowPlayingText = text;
        Intent intent = newBroadcast("com.garvalix.mp3.sansinternet.broadcast.NOW_PLAYING_TEXT_CHANGED");
        intent.putExtra("com.garvalix.mp3.sansinternet.extra.NOW_PLAYING_TEXT", text);
        sendBroadcast(intent);
    }

    private static Intent newBroadcast(String action) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }
}
