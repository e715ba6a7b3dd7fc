/*
 * Maps a small set of recording sources to their MediaRecorder.AudioSource constants, exposed as
 * sourceId for Android's recording APIs.
 */
package com.evribex.audiohaptic.processing;

import android.media.MediaRecorder;

public enum AudioSourceType {

    CAMCORDER(MediaRecorder.AudioSource.CAMCORDER),
    DEFAULT(MediaRecorder.AudioSource.DEFAULT),
    VOICE_RECOGNITION(MediaRecorder.AudioSource.VOICE_RECOGNITION),
    UNPROCESSED(MediaRecorder.AudioSource.UNPROCESSED),
    MIC(MediaRecorder.AudioSource.MIC);

    final public int sourceId;

    AudioSourceType(int sourceId) {
        this.sourceId = sourceId;
    }
}
