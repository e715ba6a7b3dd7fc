/*
 * Checks the STFT on sines built to sit exactly on bin 93 of a 2048-point transform. The amplitude
 * spectrum has 1025 bins and reads 1 for a full-scale sine. Frames completed before a read are
 * averaged into that read, and a read with no new frame repeats the last result.
 */
package com.evribex.audiohaptic.processing;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.Arrays;

public class STFTTest {
    /**
     * Makes bin whole cycles per 2048 samples, so the tone falls exactly on that bin.
     */
    private static short[] sine(int bin, double amplitude, int length) {
        short[] samples = new short[length];
        for (int n = 0; n < length; n++) {
            samples[n] = (short) (amplitude * AnalyzerParameters.SAMPLE_VALUE_MAX * Math.sin(2 * Math.PI * bin * n / 2048));
        }
        return samples;
    }

    @Test
    public void sineAtBinFrequencyPeaksInThatBin() {
        STFT stft = new STFT(new AnalyzerParameters());
        stft.feedData(sine(93, 1, 2048), 2048);
        double[] spectrum = stft.getSpectrumAmp();

        assertEquals(1025, spectrum.length);
        assertEquals(1, spectrum[93], 0.01);
        // The peak spreads into its neighbour at half height, while a far bin stays near 0.
        assertEquals(0.5, spectrum[92], 0.01);
        assertEquals(0, spectrum[200], 0.01);
    }

    @Test
    public void framesAreAveragedUntilRead() {
        STFT stft = new STFT(new AnalyzerParameters());
        // window [0, 2048) reads 0.2; [1024, 3072), half at 0.2 and half at 0.6, reads 0.4
        short[] samples = sine(93, 0.2, 3072);
        short[] loud = sine(93, 0.6, 3072);
        System.arraycopy(loud, 2048, samples, 2048, 1024);
        // 1024 samples are less than one 2048-sample window, so no frame exists yet and the read
        // gives all zeros.
        stft.feedData(samples, 1024);
        assertArrayEquals(new double[1025], stft.getSpectrumAmp(), 0);

        // The 2048 further samples complete both windows, and their average is (0.2 + 0.4) / 2 =
        // 0.3.
        stft.feedData(Arrays.copyOfRange(samples, 1024, 3072), 2048);
        assertEquals(0.3, stft.getSpectrumAmp()[93], 0.02);
        // Ten samples complete no new window, so the read still gives 0.3.
        stft.feedData(new short[10], 10);
        assertEquals(0.3, stft.getSpectrumAmp()[93], 0.02);
    }
}
