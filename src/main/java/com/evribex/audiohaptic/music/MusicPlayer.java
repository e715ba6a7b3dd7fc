/*
 * Pairs a library of local tracks, scanned when the player is built, with an AudioStreamPlayer
 * that plays a track from its file path. Playback controls pass straight through to that player,
 * and the callback given to setPlayerCallback is registered on it.
 */
package com.evribex.audiohaptic.music;

import android.content.Context;
import android.util.Log;

import com.evribex.audiohaptic.music.model.LocalTrack;
import com.evribex.commons.utils.LogUtils;

import java.util.List;

public class MusicPlayer {

    public static final String TAG = LogUtils.makeLogTag(MusicPlayer.class);
    private Context context;
    private MusicFileManager musicFileManager;
    private AudioStreamPlayer audioStreamPlayer;

    public MusicPlayer(Context context) {
        this.context = context;
        // Building the manager runs the full media scan before this constructor returns.
        musicFileManager = new MusicFileManager(context);
        audioStreamPlayer = new AudioStreamPlayer();
    }

    public void setPlayerCallback(AudioStreamCallback callback) {
        audioStreamPlayer.setOnAudioStreamListener(callback);
    }

    /**
     * Returns the manager's live track list, sorted by title.
     */
    public List<LocalTrack> getList() {
        return musicFileManager.getTracks();
    }

    /**
     * Only the track's path reaches the stream player; title, artist and album are only logged.
     */
    public void play(LocalTrack track) {
        Log.i(TAG, "MusicPlayer: " + track.getTitle() + ", " + track.getArtist() + ", " + track.getAlbum());
        audioStreamPlayer.play(track.getPath());
    }

    public void stop() {
        this.audioStreamPlayer.stop();
    }

    public void pause() {
        this.audioStreamPlayer.pause();
    }

    /**
     * Calls pauseToPlay on the stream player rather than play, so no path is passed.
     */
    public void resume() {
        this.audioStreamPlayer.pauseToPlay();
    }

    public void setPosition(double value) {
        audioStreamPlayer.seekTo(value);
    }

    public double getPosition() {
        return audioStreamPlayer.getCurrentTime();
    }


}
