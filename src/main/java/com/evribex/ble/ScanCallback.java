package com.evribex.ble;

import android.bluetooth.BluetoothDevice;

/**
 * A scanned device whose name holds the module's name filter.
 */
public interface ScanCallback {
    /**
     * Called for every matching scan result, so one device can arrive many times.
     */
    void onScan(BluetoothDevice device, int rssi);
}
