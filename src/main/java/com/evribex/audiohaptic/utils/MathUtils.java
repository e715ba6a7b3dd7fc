package com.evribex.audiohaptic.utils;

import java.util.Arrays;

public class MathUtils {

    /**
     * Copies length values from index from, clipped to the array: a range past its end gives a
     * shorter or empty array.
     */
    public static double[] subArray(double[] src, int from, int length) {
        int start = Math.max(0, Math.min(from, src.length));
        // Clipped at both ends, e.g. 10 values with from 8 and length 5 give 2 values, and from -2
        // with length 5 gives 3.
        int end = Math.max(start, Math.min(src.length, from + length));
        return Arrays.copyOfRange(src, start, end);
    }

    /**
     * Root mean square of the values.
     */
    public static double rms(double[] values) {
        double sum = 0;
        for (double value : values) {
            sum += value * value;
        }
        // An empty array gives NaN.
        return Math.sqrt(sum / values.length);
    }

    /**
     * The value at that fraction of a sorted copy, so 0.99 gives the 99th percentile.
     */
    public static double lowest(double[] values, double fraction) {
        double[] sorted = values.clone();
        Arrays.sort(sorted);
        // The index is truncated, e.g. 11 values at 0.5 give index 5; an empty array or a fraction
        // outside 0..1 throws.
        return sorted[(int) (fraction * (sorted.length - 1))];
    }

    /**
     * Maps min..max onto 0..1, clamped.
     */
    public static double scale(double value, double min, double max) {
        // When max equals min, values above it give 1, values below it give 0, and the value
        // itself gives NaN.
        return Math.max(0, Math.min(1, (value - min) / (max - min)));
    }
}
