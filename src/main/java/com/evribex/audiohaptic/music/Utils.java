/*
 * Static helpers for audio data: converting microsecond timestamps, splitting interleaved 16-bit
 * stereo bytes into channels, and packing two 20-value vest frames into 20 bytes of 4-bit levels.
 */
package com.evribex.audiohaptic.music;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class Utils {

    public static double usToSec(long timestamp) {
        // Divides by one million; 2,500,000 µs gives 2.5 s.
        return (double) timestamp / 1000 / 1000;
    }

    /**
     * Expects interleaved little-endian 16-bit stereo. For example, 8 bytes give 4 samples and 2
     * frames per channel; a trailing odd byte or unpaired sample is dropped.
     */
    public static StereoData splitLeftRight(byte[] bytes) {
        int numChannel = 2;
        short[] shorts = Utils.bytesToShorts(bytes);
        int length = shorts.length / numChannel;
        short[][] channels = new short[numChannel][length];

        for (int i = 0; i < length; i++) {
            channels[0][i] = shorts[i * numChannel];
            channels[1][i] = shorts[i * numChannel + 1];
        }

        return new StereoData(channels[0], channels[1]);
    }

    private static short[] bytesToShorts(byte[] bytes) {
        short[] shorts = new short[bytes.length / 2];
        ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(shorts);
        return shorts;
    }

    /**
     * Between them, the two tables name each nibble position from 0 to 39 once: front uses 0–9 and
     * 30–39, back uses 10–29.
     */
    static public int[] VestFrontMapping = new int[]{
            0, 1, 30, 31, 2, 3, 32, 33, 4, 5, 34, 35, 6, 7, 36, 37, 8, 9, 38, 39
    };
    static public int[] VestBackMapping = new int[] {
            10, 11, 20, 21, 12, 13, 22, 23, 14, 15, 24, 25, 16, 17, 26, 27, 18, 19, 28, 29
    };

    /**
     * Each input must hold at least 20 values, expected in 0–100, and each value scales to 0–15.
     * An even position fills the high nibble of byte position/2, and an odd one fills the low
     * nibble. For example, front values of 100 at positions 0 and 1 give 15*16 plus 15, so byte 0
     * becomes 0xFF.
     */
    public static byte[] vestBytesToBytes(byte[] front, byte[] back) {
        byte[] result = new byte[20];

        for (int i = 0; i < 20; i++) {
            byte frontByte = (byte) (front[i] / 100.0 * 15.0);
            byte backByte = (byte) (back[i] / 100.0 * 15.0);

            if (VestFrontMapping[i] % 2 == 0) {
                result[VestFrontMapping[i] / 2] += (byte)(frontByte * 16);
            } else {
                result[VestFrontMapping[i] / 2] += frontByte;
            }

            if (VestBackMapping[i] % 2 == 0) {
                result[VestBackMapping[i] / 2] += (byte)(backByte * 16);
            } else {
                result[VestBackMapping[i] / 2] += backByte;
            }
        }

        return result;
    }

}
