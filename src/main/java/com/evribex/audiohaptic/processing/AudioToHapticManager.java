/*
 * Turns left and right PCM frames into haptic beat checks. Each channel has its own STFT, and
 * after a frame is fed, that channel's amplitude spectrum goes to its FeedbackGenerator along with
 * the transform length and sample rate. A channel does nothing until its generator is set, so data
 * fed before then is neither analysed nor kept. Both STFTs are built from one shared
 * AnalyzerParameters instance, and stopData passes the stop to whichever generators are set.
 */
package com.evribex.audiohaptic.processing;

import android.util.Log;

import com.evribex.audiohaptic.FeedbackGenerator;
import com.evribex.commons.utils.LogUtils;

public class AudioToHapticManager {

    private final String TAG = LogUtils.makeLogTag(AudioToHapticManager.class);
    private final AnalyzerParameters analyzerParam;
    private FeedbackGenerator leftFeedbackGenerator;
    private FeedbackGenerator rightFeedbackGenerator;
    private STFT leftStft;
    private STFT rightStft;

    public AudioToHapticManager() {

        this.analyzerParam = new AnalyzerParameters();
        // Raised from the default 2048 before the STFTs are built; at 44100 Hz this spaces bins
        // about 10.8 Hz apart, while the hop stays at the default 1024.
        this.analyzerParam.setFftLen(4096);

        this.leftStft = new STFT(this.analyzerParam);
        this.leftStft.setAWeighting(this.analyzerParam.isAWeighting());

        this.rightStft = new STFT(this.analyzerParam);
        this.rightStft.setAWeighting(this.analyzerParam.isAWeighting());

        Log.d(TAG, "AudioToHapticManager \n"  + this.analyzerParam);
    }

    public void setLeftFeedbackGenerator(FeedbackGenerator leftFeedbackGenerator) {
        this.leftFeedbackGenerator = leftFeedbackGenerator;
    }

    public void setRightFeedbackGenerator(FeedbackGenerator rightFeedbackGenerator) {
        this.rightFeedbackGenerator = rightFeedbackGenerator;
    }

    /**
     * Feed a frame of left channel data to the analyzer and beat detection
     *
     * @param leftData input PCM data
     */
    public void feedLeftData(final short[] leftData) {
        if (leftFeedbackGenerator != null) {
            double[] spectrumAmp;
            // feedData sits outside the try, so its exceptions reach the caller; only failures in
            // getting the spectrum or checking the beat are logged and swallowed.
            this.leftStft.feedData(leftData, leftData.length);
            try {
                spectrumAmp = this.leftStft.getSpectrumAmp();
                this.leftFeedbackGenerator.CheckBeat(spectrumAmp, this.analyzerParam.getFftLen(), this.analyzerParam.getSampleRate());
            } catch (Exception e) {
                Log.e(TAG, "feedLeftData() ", e);
            }
        }
    }

    /**
     * Feed a frame of right channel data to the analyzer and beat detection
     *
     * @param rightData input PCM data
     */
    public void feedRightData(final short[] rightData) {
        if (rightFeedbackGenerator != null) {
            double[] spectrumAmp;
            // Same flow as the left channel, on a separate STFT, so the two channels never mix
            // their frames.
            this.rightStft.feedData(rightData, rightData.length);
            try {
                spectrumAmp = this.rightStft.getSpectrumAmp();
                this.rightFeedbackGenerator.CheckBeat(spectrumAmp, this.analyzerParam.getFftLen(), this.analyzerParam.getSampleRate());
            } catch (Exception e) {
                Log.e(TAG, "feedRightData() ", e);
            }
        }
    }

    /**
     * Stop data feeding
     */
    public void stopData() {
        if (leftFeedbackGenerator != null) {
            // Each side has its own try, so a failure while stopping the left generator still lets
            // the right one stop.
            try {
                this.leftFeedbackGenerator.stopData();
            } catch (Exception e) {
                Log.e(TAG, "stopData() ", e);
            }
        }

        if (rightFeedbackGenerator != null) {
            try {
                this.rightFeedbackGenerator.stopData();
            } catch (Exception e) {
                Log.e(TAG, "stopData() ", e);
            }
        }

    }

}
