/*
 * Holds one block of 16-bit samples split into separate left and right channel arrays, kept as the
 * given references without copying.
 */
package com.evribex.audiohaptic.music;

public class StereoData {
    private short[] left;
    private short[] right;

    public StereoData(short[] left, short[] right) {
        this.left = left;
        this.right = right;
    }

    public short[] getLeft() {
        return left;
    }

    public short[] getRight() {
        return right;
    }
}
