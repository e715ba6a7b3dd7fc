/*
 * Checks runtime permission grants according to the platform level; each method returns true only
 * when every permission it tests is granted.
 */
package com.evribex.commons;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

/**
 * Whether the runtime permissions that a job needs are granted.
 */
public class PermissionUtils {

    public static boolean hasFilePermissions(Context context) {
        // From TIRAMISU on, audio files need READ_MEDIA_AUDIO; older releases use
        // READ_EXTERNAL_STORAGE.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return isGranted(context, Manifest.permission.READ_MEDIA_AUDIO);
        }
        return isGranted(context, Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    public static boolean hasBluetoothPermission(Context context) {
        // From S on, scanning and connecting are separate permissions and both are required;
        // before that, BLE scans need fine location.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return isGranted(context, Manifest.permission.BLUETOOTH_SCAN)
                    && isGranted(context, Manifest.permission.BLUETOOTH_CONNECT);
        }
        return isGranted(context, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    private static boolean isGranted(Context context, String permission) {
        return context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }
}
