/*
 * Decodes a file through MediaExtractor, MediaCodec and AudioTrack on a worker thread that play()
 * starts, while callers change a shared state field under this object's monitor. The worker moves
 * the state from Prepare to Buffering once the codec and track are ready, then to Playing when the
 * first non-empty output buffer arrives. pause() and pauseToPlay() only switch between Playing and
 * Pause, and awaitPlaying() blocks the worker while the state is Pause. stop() sets Stopped and
 * joins the worker, whose finally block releases everything and calls onPlayerStop. A seek passes
 * through a volatile field that the worker reads at the top of its next loop turn.
 */
package com.evribex.audiohaptic.music;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.util.Log;

import com.evribex.commons.utils.LogUtils;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Decodes a file on its own thread, plays the 16-bit PCM and hands each decoded buffer on as
 * stereo data.
 */
public class AudioStreamPlayer {
    public static final String TAG = LogUtils.makeLogTag(AudioStreamPlayer.class);
    /**
     * Each dequeue waits at most 10 ms (10000 µs), so the worker sees a stop or seek after two
     * short waits plus any blocking track write.
     */
    private static final long TIMEOUT_US = 10000;

    private AudioStreamCallback listener;
    private PlayerState state = PlayerState.Stopped;
    private Thread playThread;
    /**
     * Written by the worker and read from any thread through getCurrentTime(); volatile makes each
     * read see the latest write.
     */
    private volatile double currentTime = 0;
    /**
     * A value of -1 means no seek is pending. seekTo() stores microseconds, so 2.5 s becomes
     * 2500000, and the worker sets it back to -1 after applying it.
     */
    private volatile long seekToUs = -1;

    public void setOnAudioStreamListener(AudioStreamCallback listener) {
        this.listener = listener;
    }

    /**
     * stop() joins any earlier worker, so only one decode thread runs at a time. Setting Prepare
     * before the thread starts lets the worker's move from Prepare to Buffering succeed.
     */
    public void play(final String path) {
        stop();
        setState(PlayerState.Prepare);
        playThread = new Thread(() -> decode(path));
        playThread.start();
    }

    /**
     * Setting Stopped before the join wakes a worker that is waiting in awaitPlaying() and ends
     * its loop. The join then returns only after the worker has released its resources and called
     * onPlayerStop. If the join is interrupted, the thread reference is still dropped.
     */
    public void stop() {
        setState(PlayerState.Stopped);
        if (playThread != null) {
            try {
                playThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            playThread = null;
        }
    }

    /**
     * Acts only from Playing; during Prepare or Buffering the call does nothing.
     */
    public void pause() {
        moveState(PlayerState.Playing, PlayerState.Pause);
    }

    public void pauseToPlay() {
        moveState(PlayerState.Pause, PlayerState.Playing);
    }

    /**
     * Nothing clears a value stored before play(), so the next decode applies it on its first loop
     * turn.
     */
    public void seekTo(double seconds) {
        seekToUs = (long) (seconds * 1000 * 1000);
    }

    public double getCurrentTime() {
        return currentTime;
    }

    /**
     * notifyAll wakes the worker blocked in awaitPlaying() on every change; sharing the monitor
     * with moveState and awaitPlaying keeps each check-and-change step whole.
     */
    private synchronized void setState(PlayerState state) {
        this.state = state;
        notifyAll();
    }

    /**
     * Moves only from the given state, so a stop in between is never undone.
     */
    private synchronized boolean moveState(PlayerState from, PlayerState to) {
        if (state != from) {
            return false;
        }
        setState(to);
        return true;
    }

    /**
     * Waits while paused; returns false once playback is stopped.
     */
    private synchronized boolean awaitPlaying() throws InterruptedException {
        // Only the worker calls this. Pause is reported once on entry, and wait() releases the
        // monitor so pauseToPlay() or stop() can run. Start is reported only on a resume to
        // Playing, not on a stop. Prepare and Buffering pass straight through as true. The
        // listener calls run while the monitor is held.
        if (state == PlayerState.Pause) {
            listener.onPlayerPause();
            while (state == PlayerState.Pause) {
                wait();
            }
            if (state == PlayerState.Playing) {
                listener.onPlayerStart();
            }
        }
        return state != PlayerState.Stopped;
    }

    private void decode(String path) {
        MediaExtractor extractor = new MediaExtractor();
        MediaCodec codec = null;
        AudioTrack audioTrack = null;
        try {
            extractor.setDataSource(path);
            MediaFormat format = null;
            // Selects the first track whose MIME type starts with audio/; the format == null test
            // ends the loop once a track is chosen.
            for (int i = 0; i < extractor.getTrackCount() && format == null; i++) {
                if (extractor.getTrackFormat(i).getString(MediaFormat.KEY_MIME).startsWith("audio/")) {
                    format = extractor.getTrackFormat(i);
                    extractor.selectTrack(i);
                }
            }
            if (format == null) {
                throw new IOException("no audio track: " + path);
            }
            int sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
            // Only a channel count of exactly 1 maps to mono; every other count plays as stereo.
            int channelConfig = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT) == 1
                    ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO;
            // Duration is reported before decoding starts, truncated to whole seconds by the int
            // cast.
            listener.onPlayerDuration((int) Utils.usToSec(format.getLong(MediaFormat.KEY_DURATION)));

            codec = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME));
            codec.configure(format, null, null, 0);
            codec.start();
            audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, channelConfig,
                    AudioFormat.ENCODING_PCM_16BIT,
                    AudioTrack.getMinBufferSize(sampleRate, channelConfig, AudioFormat.ENCODING_PCM_16BIT),
                    AudioTrack.MODE_STREAM);
            audioTrack.play();

            // Fails if a stop came in during setup, so that stop is not overwritten.
            if (moveState(PlayerState.Prepare, PlayerState.Buffering)) {
                listener.onPlayerBuffering();
            }

            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            boolean inputDone = false;
            // Each turn feeds at most one input buffer and drains at most one output buffer; the
            // loop ends on Stopped or at end of stream.
            while (awaitPlaying()) {
                // Seeks to the closest sync sample and flushes the codec, which drops any queued
                // buffers. Clearing inputDone lets a seek made after end of input start feeding
                // again.
                if (seekToUs >= 0) {
                    extractor.seekTo(seekToUs, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
                    codec.flush();
                    seekToUs = -1;
                    inputDone = false;
                }
                if (!inputDone) {
                    int inIndex = codec.dequeueInputBuffer(TIMEOUT_US);
                    if (inIndex >= 0) {
                        int size = extractor.readSampleData(codec.getInputBuffer(inIndex), 0);
                        // readSampleData returns a negative size at the end of the track; the
                        // buffer is then queued empty with the end-of-stream flag so that EOS
                        // reaches the output side.
                        inputDone = size < 0;
                        codec.queueInputBuffer(inIndex, 0, Math.max(size, 0), extractor.getSampleTime(),
                                inputDone ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);
                        extractor.advance();
                    }
                }
                int outIndex = codec.dequeueOutputBuffer(info, TIMEOUT_US);
                // Negative values are the codec's try-again and format or buffer change notices;
                // they are skipped.
                if (outIndex < 0) {
                    continue;
                }
                ByteBuffer outBuffer = codec.getOutputBuffer(outIndex);
                // The PCM is copied out before the buffer goes back to the codec on release, so
                // the track and the listener get the copy.
                byte[] chunk = new byte[info.size];
                outBuffer.position(info.offset);
                outBuffer.get(chunk);
                codec.releaseOutputBuffer(outIndex, false);

                if (chunk.length > 0) {
                    // Only the first non-empty buffer after setup finds Buffering; later buffers,
                    // including those after a seek, skip this step.
                    if (moveState(PlayerState.Buffering, PlayerState.Playing)) {
                        listener.onPlayerStart();
                    }
                    // A blocking stream write, which paces decoding to playback speed.
                    audioTrack.write(chunk, 0, chunk.length);
                    // The buffer's start time, not the track's play head.
                    currentTime = Utils.usToSec(info.presentationTimeUs);
                    listener.onPlayerCurrentTime(currentTime);
                    listener.onPlayerDataChange(Utils.splitLeftRight(chunk));
                }
                // Checked after the data is handled, because the last output buffer can carry both
                // samples and the EOS flag.
                if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    break;
                }
            }
        } catch (Exception e) {
            // Covers setup failures too, such as no audio track; the finally block still runs
            // afterwards, so onPlayerStop follows onPlayerError.
            Log.e(TAG, "decode: " + path, e);
            listener.onPlayerError();
        } finally {
            // The codec and track stay null when setup fails before they are created, which is why
            // they are checked; the extractor always exists by this point.
            if (codec != null) {
                codec.stop();
                codec.release();
            }
            extractor.release();
            if (audioTrack != null) {
                audioTrack.stop();
                audioTrack.release();
            }
            // Also runs after a natural end of stream, so the state no longer reads Playing and a
            // later pause() does nothing.
            setState(PlayerState.Stopped);
            listener.onPlayerStop();
        }
    }
}
