/*
 * Names the states a player can be in, from stopped to paused.
 */
package com.evribex.audiohaptic.music;

public enum PlayerState {
    Stopped,
    Prepare,
    Buffering,
    Playing,
    Pause
}
