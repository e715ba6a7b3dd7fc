/*
 * Runs on its own thread: it opens a mono 16-bit microphone recorder, reads fixed-size chunks into
 * an STFT, and after each read passes the averaged spectrum to CheckBeat. finish() clears a
 * volatile flag that the loop tests before each read, so the thread ends after the read in
 * progress. Releasing the recorder and calling stopData() happen on every exit path, including
 * when the recorder fails to initialise.
 */
package com.evribex.audiohaptic.processing;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.util.Log;

import com.evribex.audiohaptic.FeedbackGenerator;
import com.evribex.commons.utils.LogUtils;

/**
 * Reads the microphone into an STFT and passes each round's spectrum to the generator, until
 * finish(); on the way out the generator sends an all-zero frame.
 */
public class SamplingLoop extends Thread {
    private final String TAG = LogUtils.makeLogTag(SamplingLoop.class);
    private final AnalyzerParameters analyzerParam;
    private final FeedbackGenerator generator;
    private volatile boolean isRunning = true;

    public SamplingLoop(AnalyzerParameters analyzerParam, FeedbackGenerator generator) {
        this.analyzerParam = analyzerParam;
        this.generator = generator;
    }

    @Override
    public void run() {
        int sampleRate = analyzerParam.getSampleRate();
        // One read covers nFFTAverage hops. For example, a hop of 1024 and 4 averages gives 4096
        // samples, so about four frames are summed for each spectrum.
        int readChunkSize = analyzerParam.getHopLen() * analyzerParam.getnFFTAverage();
        int minBytes = AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT);
        AudioRecord record = new AudioRecord(AudioSourceType.MIC.sourceId, sampleRate,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
                Math.max(minBytes, 2 * 2 * readChunkSize));

        // When initialisation fails no read is attempted, but the recorder is still released and
        // stopData still runs.
        if (record.getState() == AudioRecord.STATE_INITIALIZED) {
            STFT stft = new STFT(analyzerParam);
            stft.setAWeighting(analyzerParam.isAWeighting());
            short[] audioSamples = new short[readChunkSize];

            record.startRecording();
            while (isRunning) {
                int numOfReadShort = record.read(audioSamples, 0, readChunkSize);
                // Negative counts are error codes and end the loop; short reads are passed on as
                // they are.
                if (numOfReadShort < 0) {
                    Log.e(TAG, "run: read error " + numOfReadShort);
                    break;
                }
                stft.feedData(audioSamples, numOfReadShort);
                try {
                    // Generator exceptions are logged and sampling carries on. If no new frame
                    // completed, getSpectrumAmp returns the previous spectrum again.
                    generator.CheckBeat(stft.getSpectrumAmp(), analyzerParam.getFftLen(), sampleRate);
                } catch (Exception e) {
                    Log.e(TAG, "run() ", e);
                }
            }
            record.stop();
        } else {
            Log.e(TAG, "run: recorder not initialized");
        }
        record.release();
        generator.stopData();
    }

    public void finish() {
        isRunning = false;
    }
}
