/*
 * Turns one spectrum buffer at a time into motor intensities. For each configured Setting,
 * CheckBeat reads the setting's frequency bins and computes a scaled RMS. It compares that RMS
 * with a gate and a ceiling taken from that setting's own recent RMS history, then adds the result
 * to the setting's target motors. Per-setting state lives in parallel arrays indexed by the
 * setting's list position, so reordering settings mixes their histories. setConfig must be called
 * before CheckBeat sends anything, and stopData sends all zeros.
 */
package com.evribex.audiohaptic;

import android.util.Log;

import com.evribex.audiohaptic.model.Config;
import com.evribex.audiohaptic.model.Motor;
import com.evribex.audiohaptic.model.Setting;
import com.evribex.audiohaptic.utils.MathUtils;
import com.evribex.commons.utils.LogUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FeedbackGenerator {
    public static final String TAG = LogUtils.makeLogTag(FeedbackGenerator.class);

    /**
     * Capacity of the per-setting arrays; a config with more than 200 settings would index past
     * them.
     */
    private static int MAX_SECTION_SIZE = 200;

    private double[] _peak;
    private boolean[] _isVibe;
    private MotorValueCallback motorValueCallback;
    private Config config;

    /**
     * Each queue starts with 30 zeros, so gate and ceiling have data on the first call; CheckBeat
     * keeps at most 100 entries.
     */
    private CustomQueue[] _historyDataForTenSeconds;

    public Config getConfig() {
        return config;
    }

    public void setConfig(Config config) {
        this.config = config;
    }

    public FeedbackGenerator(MotorValueCallback callback) {
        _peak = new double[MAX_SECTION_SIZE];
        _isVibe = new boolean[MAX_SECTION_SIZE];
        this.motorValueCallback = callback;

        _historyDataForTenSeconds = new CustomQueue[MAX_SECTION_SIZE];

        for (int i = 0; i < _historyDataForTenSeconds.length; i++) {
            _historyDataForTenSeconds[i] = new CustomQueue();
            for (int j = 0; j < 30; j++) {
                _historyDataForTenSeconds[i].enqueue(0);
            }
        }
    }

    private double ApplySystemVolume(double strength) {
        return strength;
    }

    /**
     * Maps a frequency in Hz to a bin index; e.g. 1000 Hz with 512 bins gives (int)(1000 / 22050 *
     * 512) = 23.
     */
    private int GetFrequencyToIndex(int frequency, int fftResultLength, int samplerate) {
        return (int) ((double) frequency / 22050 * fftResultLength);
    }

    public void CheckBeat(double[] result, int bufferSize, int samplerate) {

        int fftResultLength = bufferSize / 2;

        // With no config, the callback is not called at all, not even with zeros.
        if (config == null) {
            Log.w(TAG, "CheckBeat: config null");
            return;
        }

        // Fresh zeroed arrays on every call, so motors no setting targets this time are reported
        // as 0. Targets must use one of these four positions and an index below 20.
        Map<PositionType, byte[]> stateValues = new HashMap<>();
        stateValues.put(PositionType.ForearmL, new byte[20]);
        stateValues.put(PositionType.ForearmR, new byte[20]);
        stateValues.put(PositionType.VestFront, new byte[20]);
        stateValues.put(PositionType.VestBack, new byte[20]);

        List<Setting> settings = config.getSettings();

        for (int i = 0; i < settings.size(); i++) {
            Setting setting = settings.get(i);

            int from = GetFrequencyToIndex(setting.getFrequencyFrom(), fftResultLength, samplerate);
            int to = GetFrequencyToIndex(setting.getFrequencyTo(), fftResultLength, samplerate);

            // A band narrower than one bin still reads one bin.
            if (from == to) {
                to = from + 1;
            }

            int target_length = to - from;

            double[] target = MathUtils.subArray(result, from, target_length);

            if (target.length == 0) {
                Log.i(TAG, "Empty target array: " + i + " " + from + ", " + to + ", " + setting.getFrequencyFrom() + " Hz, " + setting.getFrequencyTo() + " Hz");
                continue;
            }

            double rms = MathUtils.rms(target) * 500;

            // Trimming to 99 before the enqueue below caps the history at 100 values.
            if (_historyDataForTenSeconds[i].getCount() >= 50 * 2) {
                while (_historyDataForTenSeconds[i].getCount() >= 50 * 2 && _historyDataForTenSeconds[i].getCount() != 0) {
                    _historyDataForTenSeconds[i].dequeue();
                }
            }

            // A window size of 0 stops new values entering the history, so gate and ceiling stop
            // adapting for this setting.
            if (setting.getWindowSize() != 0) {
                _historyDataForTenSeconds[i].enqueue(rms);
            }

            double upperBound = MathUtils.lowest(_historyDataForTenSeconds[i].toArray(), 0.99);
            // Keeps the ceiling at 5 or more during quiet passages.
            upperBound = Math.max(upperBound, 5);

            double gateLevel = MathUtils.lowest(_historyDataForTenSeconds[i].toArray(), setting.getThreshold());

            double appliedVolumeValue;

            if (rms > gateLevel) {
                double scaledStrength = MathUtils.scale(rms, gateLevel, upperBound);
                scaledStrength = scaledStrength * setting.getVolume();

                // While a setting is vibrating, any rise over the stored peak is tracked. Starting
                // needs more than 10% over that peak; e.g. with peak 10, rms must exceed 11.
                if (rms > _peak[i] * 1.0 && _isVibe[i]) {
                    _peak[i] = rms;
                    appliedVolumeValue = ApplySystemVolume(scaledStrength);
                    _isVibe[i] = true;
                } else if (rms > _peak[i] * 1.1f && !_isVibe[i]) {
                    _peak[i] = rms;
                    appliedVolumeValue = ApplySystemVolume(scaledStrength);
                    _isVibe[i] = true;
                } else {
                    // Between new peaks, an active setting keeps outputting its current strength
                    // and an idle one stays silent.
                    if (_isVibe[i]) {
                        appliedVolumeValue = ApplySystemVolume(scaledStrength);
                    } else {
                        appliedVolumeValue = 0;
                    }
                }
            } else {
                // Falling to the gate resets the peak to the gate level, so the next onset must
                // beat that level by 10%.
                appliedVolumeValue = 0;
                _peak[i] = gateLevel;
                _isVibe[i] = false;
            }

            // Converts to a truncated percentage; e.g. 0.025 gives 2, which the check below drops
            // as too weak.
            int value = (int) (appliedVolumeValue * 100);
            value = Math.min(100, value);
            if (value > 2) {
                List<Motor> targets = setting.getTargets();
                for (int j = 0; j < targets.size(); j++) {
                    Motor motor = targets.get(j);
                    PositionType positionType = motor.getPosition();
                    int index = motor.getIndex();

                    // Settings that hit the same motor add together, capped at 100, so the sum
                    // always fits in a byte.
                    stateValues.get(positionType)[index] = (byte) Math.min(100, stateValues.get(positionType)[index] + value);
                }
            }
        }

        if (motorValueCallback != null) {
            motorValueCallback.onValueChanged(stateValues);
        }
    }

    /**
     * Sends zeroed arrays for the four positions to silence every motor.
     */
    public void stopData() {
        if (motorValueCallback != null) {
            Map<PositionType, byte[]> stateValues = new HashMap<>();
            stateValues.put(PositionType.ForearmL, new byte[20]);
            stateValues.put(PositionType.ForearmR, new byte[20]);
            stateValues.put(PositionType.VestFront, new byte[20]);
            stateValues.put(PositionType.VestBack, new byte[20]);
            motorValueCallback.onValueChanged(stateValues);
        }
    }
}
