/*
 * Plays the tracks of the playlist a screen hands it with one android.media.MediaPlayer and reports
 * every change by broadcast: STATE_CHANGED (a State name, the player type and the current item),
 * NOW_PLAYING_TEXT_CHANGED and TRACK_CHANGED when a track is loaded, POSITION_CHANGED after a seek
 * and ERROR when a track cannot be played. Screens bind it with the START action, which does
 * nothing, and start it with the PLAY, PAUSE, STOP, NEXT and PREVIOUS actions its get...Action
 * methods return. At a track's end the playlist's repeat mode picks the next track, if any.
 */
package com.mivorio.murottal.maghfirah.M.Hussein.offline.jagoandevelopers;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.IBinder;

public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    public enum State { Preparing, Playing, Paused, Stopped }

    private static final String PACKAGE = "com.mivorio.murottal.maghfirah.M.Hussein.offline.jagoandevelopers.";
    /**
     * Position in milliseconds the next loaded track starts at; it applies to one track only.
     */
    public int startPosition = 0;
    /**
     * Whether a track that finishes preparing starts playing on its own; PLAY sets it, PAUSE
     * during preparation clears it so the track is left Paused.
     */
    private boolean autoPlay = true;
    private Playlist playlist;
    private MediaPlayer player;
    private State state = State.Stopped;
    private AudioItem currentItem;
    private String nowPlayingText = "";
    private int playerType = 0;

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        playerType = intent.getIntExtra(PACKAGE + "extra.PLAYER_TYPE", playerType);
        if (getPlayAction().equals(action)) {
            if (playlist != null) {
                play(intent.getIntExtra(PACKAGE + "extra.TRACK_INDEX", playlist.getCurrentIndex()));
            }
        } else if (getPauseAction().equals(action)) {
            if (state == State.Playing) {
                player.pause();
                setState(State.Paused);
            } else if (state == State.Preparing) {
                autoPlay = false;
            }
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getNextAction().equals(action)) {
            if (playlist != null && playlist.moveToNext(Playlist.AdvanceReason.MANUAL)) {
                load();
            }
        } else if (getPreviousAction().equals(action)) {
            if (playlist != null && playlist.moveToPrevious()) {
                load();
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        release();
        super.onDestroy();
    }

    public String getPlayAction() {
        return PACKAGE + "audio.action.PLAY";
    }

    public String getPauseAction() {
        return PACKAGE + "audio.action.PAUSE";
    }

    public String getStopAction() {
        return PACKAGE + "audio.action.STOP";
    }

    public String getNextAction() {
        return PACKAGE + "audio.action.NEXT";
    }

    public String getPreviousAction() {
        return PACKAGE + "audio.action.PREVIOUS";
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public State getState() {
        return state;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public boolean isStopped() {
        return state == State.Stopped;
    }

    public boolean isPaused() {
        return state == State.Paused;
    }

    public boolean isPlaying() {
        return state == State.Playing;
    }

    /**
     * True when the current track is read from a network address rather than the device.
     */
    public boolean isStreaming() {
        return currentItem != null && (currentItem.trackType == AudioItem.TrackType.URL || currentItem.trackType == AudioItem.TrackType.STREAM);
    }

    /**
     * A track is loaded once it has been prepared, until it stops.
     */
    public boolean isTrackLoaded() {
        return state == State.Playing || state == State.Paused;
    }

    public void seekTo(int position) {
        if (isTrackLoaded()) {
            player.seekTo(position);
            broadcast(new Intent(PACKAGE + "broadcast.POSITION_CHANGED").putExtra(PACKAGE + "extra.SEEK_POSITION", position));
        }
    }

    public int getCurrentPosition() {
        return isTrackLoaded() ? player.getCurrentPosition() : -1;
    }

    public int getDuration() {
        return isTrackLoaded() ? player.getDuration() : -1;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return (playlist != null) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    /**
     * Plays the track at index; the track already loaded there resumes or keeps playing.
     */
    private void play(int index) {
        AudioItem item = playlist.getItem(index);
        if (item == null) {
            return;
        }
        playlist.setCurrentIndex(index);
        autoPlay = true;
        if (state != State.Stopped && item.isSameTrack(currentItem)) {
            if (state == State.Paused) {
                player.start();
                setState(State.Playing);
            }
        } else {
            load();
        }
    }

    /**
     * Opens the playlist's current track in a new player and prepares it; an asset track is read
     * from the playlist's asset folder, other tracks from their path or address.
     */
    private void load() {
        release();
        currentItem = playlist.getCurrentItem();
        nowPlayingText = currentItem.title;
        broadcast(new Intent(PACKAGE + "broadcast.TRACK_CHANGED").putExtra(PACKAGE + "extra.CURRENT_ITEM", currentItem));
        setState(State.Preparing);
        broadcast(new Intent(PACKAGE + "broadcast.NOW_PLAYING_TEXT_CHANGED").putExtra(PACKAGE + "extra.NOW_PLAYING_TEXT", nowPlayingText));
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (currentItem.isAsset()) {
                String name = currentItem.url;
                if (playlist.assetFolder != null && playlist.assetFolder.length() > 0) {
                    name = playlist.assetFolder + "/" + name;
                }
                AssetFileDescriptor fd = getAssets().openFd(name);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                fd.close();
            } else {
                player.setDataSource(currentItem.url);
            }
            player.prepareAsync();
        } catch (Exception e) {
            fail();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        if (startPosition > 0) {
            mp.seekTo(startPosition);
            startPosition = 0;
        }
        if (autoPlay) {
            mp.start();
            setState(State.Playing);
        } else {
            setState(State.Paused);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if (playlist != null && playlist.moveToNext(Playlist.AdvanceReason.AUTOMATIC)) {
            load();
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        return true;
    }

    private void fail() {
        stop();
        broadcast(new Intent(PACKAGE + "broadcast.ERROR").putExtra(PACKAGE + "extra.ERROR_MESSAGE", getString(R.string.error_cannot_play, nowPlayingText)));
    }

    private void stop() {
        release();
        setState(State.Stopped);
    }

    private void release() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(State newState) {
        state = newState;
        if (playlist != null) {
            playlist.playerState = newState;
        }
        Intent intent = new Intent(PACKAGE + "broadcast.STATE_CHANGED");
        intent.putExtra(PACKAGE + "extra.STATE", newState.name());
        intent.putExtra(PACKAGE + "extra.PLAYER_TYPE", playerType);
        intent.putExtra(PACKAGE + "extra.CURRENT_ITEM", currentItem);
        broadcast(intent);
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(intent);
    }
}
