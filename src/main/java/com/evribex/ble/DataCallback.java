package com.evribex.ble;

import java.util.UUID;

/**
 * Results of reads and writes on every device.
 */
public interface DataCallback {
    void onRead(String deviceId, UUID characteristic, byte[] value, int status);

    void onWrite(String deviceId, UUID characteristic, int status);

    /**
     * Also sent when a device or characteristic is missing, with GATT_FAILURE as its status.
     */
    void onDataError(String deviceId, String message, int status);
}
