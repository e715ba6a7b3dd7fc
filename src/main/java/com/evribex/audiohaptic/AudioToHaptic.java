/*
 * Runs audio-driven haptic feedback on a background SamplingLoop thread. That thread is given the
 * analyzer parameters and a single FeedbackGenerator that lives as long as this object. A config
 * set through setConfFile goes to that shared generator, so it applies to a loop that is already
 * running. Only one loop exists at a time, because start always tears down the previous one first.
 */
package com.evribex.audiohaptic;

import android.util.Log;

import com.evribex.audiohaptic.model.Config;
import com.evribex.audiohaptic.processing.AnalyzerParameters;
import com.evribex.audiohaptic.processing.SamplingLoop;

public class AudioToHaptic {
    public static final String TAG = "AudioToHaptic";

    private SamplingLoop samplingThread = null;

    private AnalyzerParameters analyzerParameters;
    private FeedbackGenerator feedbackGenerator;

    public AudioToHaptic(AnalyzerParameters parameters, MotorValueCallback callback) {
        Log.i(TAG, "AudioToHaptic: " + parameters);
        this.analyzerParameters = parameters;

        feedbackGenerator = new FeedbackGenerator(callback);
    }

    public void start() {
        // Stops any running loop first, so repeated start calls never leave two sampling threads
        // feeding the same generator.
        stop();

        samplingThread = new SamplingLoop(analyzerParameters, feedbackGenerator);
        samplingThread.start();
    }

    public void stop() {
        if (samplingThread != null) {
            // Signals the loop to end, then join waits for it to exit, so the reference is cleared
            // only once the thread is done.
            samplingThread.finish();
            try {
                samplingThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            samplingThread = null;
        }
    }

    public void setConfFile(Config config) {
        feedbackGenerator.setConfig(config);
    }
}
