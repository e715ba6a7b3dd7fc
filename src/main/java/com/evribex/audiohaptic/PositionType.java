/*
 * Body positions; FeedbackGenerator fills only VestFront, VestBack, ForearmL and ForearmR.
 */
package com.evribex.audiohaptic;

// Motor position
public enum PositionType {
    Left, Right, Head, VestFront, VestBack, HandL, HandR, FootL, FootR, ForearmL, ForearmR
}
