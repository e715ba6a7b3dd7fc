/*
 * Converts between byte arrays and single-line Base64 strings, the form byte data takes across the
 * bridge.
 */
package com.evribex.player.bluetooth;

import android.util.Base64;

public class Base64Converter {
    public static String encode(byte[] data) {
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }

    public static byte[] decode(String data) {
        return Base64.decode(data, Base64.NO_WRAP);
    }
}
