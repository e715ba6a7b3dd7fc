package com.evribex.audiohaptic.processing;

/**
 * Window applied to each STFT frame.
 */
public enum WindowFunction {
    /**
     * Hanning is the only value, and STFT always builds a Hann window.
     */
    Hanning
}
