/*
 * Listener for audio player events: start, stop, pause, buffering, errors, timing, and new stereo
 * data.
 */
package com.evribex.audiohaptic.music;

public interface AudioStreamCallback {

    void onPlayerStart();

    void onPlayerStop();

    void onPlayerPause();

    void onPlayerBuffering();

    void onPlayerDataChange(StereoData stereoData);

    void onPlayerCurrentTime(double currentTime);

    void onPlayerDuration(int duration);

    void onPlayerError();
}
