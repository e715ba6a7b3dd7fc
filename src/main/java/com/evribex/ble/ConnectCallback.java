package com.evribex.ble;

/**
 * Connection events of every device, by address.
 */
public interface ConnectCallback {
    void onConnect(String address);

    void onDisconnect(String address);

    /**
     * Follows any failure status; onDisconnect follows only a clean disconnect.
     */
    void onConnectionError(String address);
}
