/*
 * Receives motor intensity arrays, 0–100 per motor, keyed by body position.
 */
package com.evribex.audiohaptic;

import java.util.Map;

public interface MotorValueCallback {
    void onValueChanged(Map<PositionType, byte[]> values);
}
