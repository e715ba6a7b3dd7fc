/*
 * Describes one frequency band, its sensitivity, and the motors it drives. FeedbackGenerator reads
 * one Setting per list entry to compute a strength for these motors. frequencyFrom and frequencyTo
 * are in Hz and are converted to spectrum bin indices. threshold is passed to MathUtils.lowest to
 * derive the gate from the band's RMS history. volume multiplies the scaled strength.
 */
package com.evribex.audiohaptic.model;

import java.util.List;

public class Setting {
    private float volume = 1;

    private int frequencyFrom;
    private int frequencyTo;

    /**
     * FeedbackGenerator only checks this for zero, which stops the band's history from updating.
     */
    private int windowSize = 100;

    private float threshold = 0.5f;

    private List<Motor> targets;

    public float getVolume() {
        return volume;
    }

    public void setVolume(float volume) {
        this.volume = volume;
    }

    public int getFrequencyFrom() {
        return frequencyFrom;
    }

    public void setFrequencyFrom(int frequencyFrom) {
        this.frequencyFrom = frequencyFrom;
    }

    public int getFrequencyTo() {
        return frequencyTo;
    }

    public void setFrequencyTo(int frequencyTo) {
        this.frequencyTo = frequencyTo;
    }

    public List<Motor> getTargets() {
        return targets;
    }

    public void setTargets(List<Motor> targets) {
        this.targets = targets;
    }

    public int getWindowSize() {
        return windowSize;
    }

    public void setWindowSize(int windowSize) {
        this.windowSize = windowSize;
    }

    public float getThreshold() {
        return threshold;
    }

    public void setThreshold(float threshold) {
        this.threshold = threshold;
    }
}
