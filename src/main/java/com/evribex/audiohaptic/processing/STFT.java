package com.evribex.audiohaptic.processing;

import org.jtransforms.fft.DoubleFFT_1D;

/**
 * Short-time Fourier transform: buffers samples, and each time a hop of new samples completes a
 * window, adds that frame's amplitude spectrum (fftLen / 2 + 1 bins, bin k at k * sampleRate /
 * fftLen Hz, a full-scale sine reading about 1 at its bin) to a running sum.
 */
public class STFT {
    private final int fftLen;
    private final int hopLen;
    private final int sampleRate;
    private final double[] window;
    private final double windowSum;
    private final DoubleFFT_1D fft;

    private final double[] samples;
    /**
     * The number of buffered samples; it never exceeds fftLen.
     */
    private int samplesLen = 0;

    private final double[] spectrumAmpSum;
    private int nAnalysed = 0;
    private double[] spectrumAmp;

    private double[] aWeightingGain = null;

    public STFT(AnalyzerParameters parameters) {
        fftLen = parameters.getFftLen();
        hopLen = parameters.getHopLen();
        sampleRate = parameters.getSampleRate();
        fft = new DoubleFFT_1D(fftLen);
        samples = new double[fftLen];
        spectrumAmpSum = new double[fftLen / 2 + 1];
        spectrumAmp = new double[fftLen / 2 + 1];

        // Hanning, the only WindowFunction
        window = new double[fftLen];
        double sum = 0;
        for (int i = 0; i < fftLen; i++) {
            // Symmetric Hann over fftLen - 1, so fftLen must be above 1.
            window[i] = 0.5 * (1 - Math.cos(2 * Math.PI * i / (fftLen - 1)));
            sum += window[i];
        }
        // Dividing by this sum corrects for the window's loss; for a Hann window it is about
        // fftLen / 2, e.g. about 511.5 for 1024.
        windowSum = sum;
    }

    /**
     * Applies the standard A-weighting gain to each bin when on.
     */
    public void setAWeighting(boolean isAWeighting) {
        if (!isAWeighting) {
            aWeightingGain = null;
            return;
        }
        aWeightingGain = new double[fftLen / 2 + 1];
        for (int k = 0; k < aWeightingGain.length; k++) {
            // The square of the bin's frequency, e.g. bin 10 at 44100 Hz with fftLen 1024 is about
            // 430.7 Hz.
            double f2 = Math.pow((double) k * sampleRate / fftLen, 2);
            double ra = 12194.0 * 12194.0 * f2 * f2
                    / ((f2 + 20.6 * 20.6) * Math.sqrt((f2 + 107.7 * 107.7) * (f2 + 737.9 * 737.9)) * (f2 + 12194.0 * 12194.0));
            // +2.00 dB puts the gain at 1 for 1 kHz
            aWeightingGain[k] = ra * Math.pow(10, 2.0 / 20);
        }
    }

    public void feedData(short[] ds, int dsLen) {
        for (int i = 0; i < dsLen; i++) {
            samples[samplesLen++] = ds[i] / AnalyzerParameters.SAMPLE_VALUE_MAX;
            if (samplesLen == fftLen) {
                addFrame();
                // The last fftLen - hopLen samples stay for the next frame, e.g. 1024 and 512 give
                // half overlap and a frame every 512 samples; hopLen must not exceed fftLen.
                System.arraycopy(samples, hopLen, samples, 0, fftLen - hopLen);
                samplesLen = fftLen - hopLen;
            }
        }
    }

    private void addFrame() {
        double[] x = new double[fftLen];
        for (int i = 0; i < fftLen; i++) {
            x[i] = samples[i] * window[i];
        }
        fft.realForward(x);

        // realForward packs Re[0], Re[n/2], then Re[k], Im[k] for 0 < k < n/2
        spectrumAmpSum[0] += Math.abs(x[0]) / windowSum;
        // The DC and Nyquist bins have no mirror image, so unlike the others they are not doubled.
        spectrumAmpSum[fftLen / 2] += Math.abs(x[1]) / windowSum;
        for (int k = 1; k < fftLen / 2; k++) {
            spectrumAmpSum[k] += 2 * Math.hypot(x[2 * k], x[2 * k + 1]) / windowSum;
        }
        nAnalysed++;
    }

    /**
     * The mean of the frames added since the last call, or the last result when none were added.
     */
    public double[] getSpectrumAmp() {
        if (nAnalysed > 0) {
            spectrumAmp = new double[spectrumAmpSum.length];
            for (int k = 0; k < spectrumAmp.length; k++) {
                spectrumAmp[k] = spectrumAmpSum[k] / nAnalysed * (aWeightingGain == null ? 1 : aWeightingGain[k]);
                spectrumAmpSum[k] = 0;
            }
            nAnalysed = 0;
        }
        // Before any frame this is all zeros; a new array is built each time, so earlier results
        // keep their values.
        return spectrumAmp;
    }
}
