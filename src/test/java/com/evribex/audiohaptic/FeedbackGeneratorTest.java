/*
 * Checks how FeedbackGenerator turns a spectrum into motor values, and a few MathUtils helpers.
 * Each test installs Settings that map one frequency band to motor 0 of one position, feeds a flat
 * 1025-bin spectrum through CheckBeat, and reads the map the generator handed to its callback. The
 * frame field is the state the tests share with that callback: each assertion reads it right after
 * CheckBeat or stopData returns.
 */
package com.evribex.audiohaptic;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.evribex.audiohaptic.model.Config;
import com.evribex.audiohaptic.model.Motor;
import com.evribex.audiohaptic.model.Setting;
import com.evribex.audiohaptic.utils.MathUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * The rules that turn a spectrum into motor values, on spectra made here (2048-point FFT, 1025
 * bins).
 */
@RunWith(RobolectricTestRunner.class)
public class FeedbackGeneratorTest {
    /**
     * Holds the last position-to-bytes map the generator emitted; it stays null until the first
     * emit.
     */
    private Map<PositionType, byte[]> frame;
    /**
     * The callback only stores the map. The tests read frame as soon as CheckBeat returns, so they
     * rely on the callback having already run by then.
     */
    private final FeedbackGenerator generator = new FeedbackGenerator(values -> frame = values);

    /**
     * Routes the band [fromHz, toHz] at the given volume to motor 0 of one position. Threshold and
     * window size are left as Setting leaves them.
     */
    private static Setting setting(int fromHz, int toHz, float volume, PositionType position) {
        Motor motor = new Motor();
        motor.setPosition(position);
        motor.setIndex(0);
        Setting setting = new Setting();
        setting.setFrequencyFrom(fromHz);
        setting.setFrequencyTo(toHz);
        setting.setVolume(volume);
        setting.setTargets(List.of(motor));
        return setting;
    }

    /**
     * Puts every given setting into one Config and installs it, so all bands are judged on the
     * same spectrum.
     */
    private void configure(Setting... settings) {
        Config config = new Config();
        config.setSettings(List.of(settings));
        generator.setConfig(config);
    }

    /** A flat spectrum whose band rms, times 500, is rms. */
    private int beat(double rms, PositionType position) {
        // Every bin gets the same value. For example, beat(100) fills each bin with 0.2, so any
        // band's rms is 0.2 whatever its width.
        double[] spectrum = new double[1025];
        Arrays.fill(spectrum, rms / 500);
        // At 44100 Hz and 2048 points a bin spans about 21.5 Hz, so 1000 to 2000 Hz covers roughly
        // bins 46 to 93.
        generator.CheckBeat(spectrum, 2048, 44100);
        return frame.get(position)[0];
    }

    @Test
    public void quietBandIsSilentAndNewOnsetNeedsTenPercentRise() {
        configure(setting(1000, 2000, 1, PositionType.VestFront));
        // With no history yet, even the low level 50 counts as an onset, and at volume 1 it gives
        // the full 100.
        assertEquals(100, beat(50, PositionType.VestFront));
        // A hundred frames at level 100 make 100 the band's usual level.
        for (int i = 0; i < 100; i++) {
            beat(100, PositionType.VestFront);
        }
        // at the threshold percentile of its history the band is silent
        assertEquals(0, beat(100, PositionType.VestFront));
        // 105 is only 5 % above that usual level, short of the 10 % rise an onset needs, so the
        // band stays off.
        assertEquals(0, beat(105, PositionType.VestFront));
        // 120 is 20 % above the usual level, so it is a new onset.
        assertEquals(100, beat(120, PositionType.VestFront));
        // once on, a level above the gate keeps it on
        assertEquals(100, beat(110, PositionType.VestFront));
    }

    @Test
    public void settingsOnOneMotorAddUpAndCapAt100AndBandPastSpectrumIsSkipped() {
        // The 30000 to 40000 Hz band lies above the 22050 Hz Nyquist limit, past bin 1024, so it
        // cannot drive ForearmL.
        configure(setting(30000, 40000, 1, PositionType.ForearmL),
                setting(1000, 2000, 0.3f, PositionType.ForearmR),
                setting(2000, 3000, 0.3f, PositionType.ForearmR),
                setting(1000, 2000, 0.6f, PositionType.VestBack),
                setting(2000, 3000, 0.6f, PositionType.VestBack));
        // This is the first frame, so every band fires. ForearmR sums 0.3 + 0.3 to give 60, and
        // VestBack sums 0.6 + 0.6 = 1.2, which is capped at 100.
        beat(50, PositionType.VestBack);
        assertEquals(0, frame.get(PositionType.ForearmL)[0]);
        assertEquals(60, frame.get(PositionType.ForearmR)[0]);
        assertEquals(100, frame.get(PositionType.VestBack)[0]);

        // stopData emits a frame for each position, and here VestBack's is 20 zero bytes.
        generator.stopData();
        assertArrayEquals(new byte[20], frame.get(PositionType.VestBack));
    }

    @Test
    public void percentileAndClipping() {
        double[] values = {5, 1, 4, 2, 3};
        // Sorted, the values are {1, 2, 3, 4, 5}. A fraction of 0.5 picks the middle value 3, and
        // a fraction of 1 picks the largest, 5.
        assertEquals(3, MathUtils.lowest(values, 0.5), 0);
        assertEquals(5, MathUtils.lowest(values, 1), 0);
        // Confirms that lowest leaves its input in the original order.
        assertArrayEquals(new double[]{5, 1, 4, 2, 3}, values, 0);

        // The end index is exclusive, so indices 3 and 4 give {2, 3}.
        assertArrayEquals(new double[]{2, 3}, MathUtils.subArray(values, 3, 5), 0);
        // A start past both the end and the array length gives an empty array, not an exception.
        assertEquals(0, MathUtils.subArray(values, 7, 2).length);
        // 9 lies above the upper bound 4, so it clips to 1. Then 3 maps to (3 - 2) / (4 - 2) =
        // 0.5.
        assertEquals(1, MathUtils.scale(9, 2, 4), 0);
        assertEquals(0.5, MathUtils.scale(3, 2, 4), 0);
    }
}
