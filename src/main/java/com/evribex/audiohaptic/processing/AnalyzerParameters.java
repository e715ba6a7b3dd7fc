/*
 * Holds the settings for a short-time Fourier transform: sample rate, transform and hop lengths,
 * window function, averaging count, an A-weighting flag and an optional microphone gain array. The
 * constructor sets usable defaults. Every value has a plain getter and setter with no range
 * checks, so keeping the values consistent with one another is up to callers.
 */
package com.evribex.audiohaptic.processing;

import com.evribex.commons.utils.LogUtils;

import java.util.Arrays;

/**
 * Parameters for STFT
 */
public class AnalyzerParameters {

    public static final String TAG = LogUtils.makeLogTag(AnalyzerParameters.class);
    /**
     * Largest value a signed 16-bit sample can take.
     */
    public static final double SAMPLE_VALUE_MAX = 32767.0;
    private int sampleRate;
    private int fftLen;
    private int hopLen;
    private WindowFunction wndFuncName;
    private int nFFTAverage;
    private boolean isAWeighting;

    private double[] micGainDB;

    public AnalyzerParameters() {
        // With these defaults, a 2048-point transform at 44100 Hz spaces bins about 21.5 Hz apart,
        // and a hop of 1024 advances by half a frame each step.
        this.sampleRate = 44100;
        this.fftLen = 2048;
        this.hopLen = 1024;
        this.wndFuncName = WindowFunction.Hanning;
        this.nFFTAverage = 2;
        this.isAWeighting = false;

        // Null means no gain array is set; toString then prints null for it.
        this.micGainDB = null;
    }

    public int getSampleRate() {
        return sampleRate;
    }

    public void setSampleRate(int sampleRate) {
        this.sampleRate = sampleRate;
    }

    public int getFftLen() {
        return fftLen;
    }

    public void setFftLen(int fftLen) {
        this.fftLen = fftLen;
    }

    public int getHopLen() {
        return hopLen;
    }

    public void setHopLen(int hopLen) {
        this.hopLen = hopLen;
    }

    public WindowFunction getWndFuncName() {
        return wndFuncName;
    }

    public void setWndFuncName(WindowFunction wndFuncName) {
        this.wndFuncName = wndFuncName;
    }

    public int getnFFTAverage() {
        return nFFTAverage;
    }

    public void setnFFTAverage(int nFFTAverage) {
        this.nFFTAverage = nFFTAverage;
    }

    public boolean isAWeighting() {
        return isAWeighting;
    }

    public void setAWeighting(boolean AWeighting) {
        isAWeighting = AWeighting;
    }

    public double[] getMicGainDB() {
        return micGainDB;
    }

    public void setMicGainDB(double[] micGainDB) {
        this.micGainDB = micGainDB;
    }

    @Override
    public String toString() {
        return "AnalyzerParameters{" +
                ", sampleRate=" + sampleRate +
                ", fftLen=" + fftLen +
                ", hopLen=" + hopLen +
                ", wndFuncName=" + wndFuncName +
                ", nFFTAverage=" + nFFTAverage +
                ", isAWeighting=" + isAWeighting +
                ", micGainDB=" + Arrays.toString(micGainDB) +
                '}';
    }
}
