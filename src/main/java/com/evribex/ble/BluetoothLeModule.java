/*
 * Wraps the platform adapter, the LE scanner and one BluetoothGatt per address, kept in a
 * concurrent map that connect() fills and close() empties. Every GATT event comes through the
 * shared gattCallback, which looks up the device by address and serves two kinds of consumer. The
 * first is a one-shot listener per address for the pending connect, discovery or read, removed as
 * it fires. The second is the long-lived callback lists, which see every device. The expected
 * order is connect, then wait for onConnect, then discoverAllServices, then reads and writes.
 * Reads and writes look up services on the cached gatt and report a data error when the device or
 * characteristic is missing.
 */
package com.evribex.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.util.Log;

import com.evribex.commons.utils.LogUtils;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * BLE scanning and GATT connections, one at a time per device address; results reach the added
 * callbacks, and a pending connect, discovery or read also reaches its own listener.
 */
public class BluetoothLeModule {
    public static final String TAG = LogUtils.makeLogTag(BluetoothLeModule.class);

    /**
     * One-shot: held per address until the first connected state with success status.
     */
    public interface ConnectListener {
        void onConnect(String address);
    }

    public interface DiscoverListener {
        void onDiscovered();
    }

    /**
     * One-shot: held per address until the next characteristic read result on that device.
     */
    public interface ReadListener {
        void onRead(String deviceId, UUID characteristic, byte[] value, int status);
    }

    private final Context context;
    private final String nameFilter;
    private final BluetoothAdapter adapter;

    /**
     * Copy-on-write lists let the callback loops iterate while other threads add callbacks,
     * without a lock and without a ConcurrentModificationException.
     */
    private final List<ConnectCallback> connectCallbacks = new CopyOnWriteArrayList<>();
    private final List<ScanCallback> scanCallbacks = new CopyOnWriteArrayList<>();
    private final List<DataCallback> dataCallbacks = new CopyOnWriteArrayList<>();

    private final Map<String, BluetoothGatt> gatts = new ConcurrentHashMap<>();
    /**
     * One pending listener per address: a second call of the same kind on that address before the
     * first completes replaces the earlier listener.
     */
    private final Map<String, ConnectListener> connectListeners = new ConcurrentHashMap<>();
    private final Map<String, DiscoverListener> discoverListeners = new ConcurrentHashMap<>();
    private final Map<String, ReadListener> readListeners = new ConcurrentHashMap<>();

    private final android.bluetooth.le.ScanCallback leScanCallback = new android.bluetooth.le.ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            BluetoothDevice device = result.getDevice();
            // Devices without a name are dropped; the filter is a case-sensitive substring test on
            // the name.
            if (device.getName() != null && device.getName().contains(nameFilter)) {
                for (ScanCallback callback : scanCallbacks) {
                    callback.onScan(device, result.getRssi());
                }
            }
        }
    };

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            String address = gatt.getDevice().getAddress();
            Log.i(TAG, "onConnectionStateChange: " + address + " " + status + " " + newState);
            // Success plus connected fires the pending connect listener first, then every
            // ConnectCallback.
            if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                ConnectListener listener = connectListeners.remove(address);
                if (listener != null) {
                    listener.onConnect(address);
                }
                for (ConnectCallback callback : connectCallbacks) {
                    callback.onConnect(address);
                }
            } else if (status != BluetoothGatt.GATT_SUCCESS || newState == BluetoothProfile.STATE_DISCONNECTED) {
                close(address);
                for (ConnectCallback callback : connectCallbacks) {
                    // The status tells the two events apart: success means an orderly disconnect,
                    // anything else a connection error.
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        callback.onDisconnect(address);
                    } else {
                        callback.onConnectionError(address);
                    }
                }
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // The listener is removed before it is called, so it fires once per
            // discoverAllServices call.
            DiscoverListener listener = discoverListeners.remove(gatt.getDevice().getAddress());
            if (listener != null) {
                listener.onDiscovered();
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            String address = gatt.getDevice().getAddress();
            // The one-shot listener and every DataCallback receive the same read result.
            ReadListener listener = readListeners.remove(address);
            if (listener != null) {
                listener.onRead(address, characteristic.getUuid(), characteristic.getValue(), status);
            }
            for (DataCallback callback : dataCallbacks) {
                callback.onRead(address, characteristic.getUuid(), characteristic.getValue(), status);
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // Writes have no one-shot listener; their results reach only the DataCallbacks.
            for (DataCallback callback : dataCallbacks) {
                callback.onWrite(gatt.getDevice().getAddress(), characteristic.getUuid(), status);
            }
        }
    };

    public BluetoothLeModule(Context context, String nameFilter) {
        this.context = context;
        this.nameFilter = nameFilter;
        // The adapter is looked up once here and reused by every scan, stop and connect.
        this.adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    public void addConnectCallback(ConnectCallback callback) {
        connectCallbacks.add(callback);
    }

    public void addScanCallback(ScanCallback callback) {
        scanCallbacks.add(callback);
    }

    public void addDataCallback(DataCallback callback) {
        dataCallbacks.add(callback);
    }

    /**
     * Results arrive through leScanCallback, and stopScan() must pass that same object to end the
     * scan.
     */
    public void scan() {
        adapter.getBluetoothLeScanner().startScan(leScanCallback);
    }

    public void stopScan() {
        adapter.getBluetoothLeScanner().stopScan(leScanCallback);
    }

    /**
     * The listener is stored before connectGatt so that an early state change still finds it;
     * autoConnect false asks for a direct connection.
     */
    public void connect(String address, ConnectListener listener) {
        connectListeners.put(address, listener);
        BluetoothDevice device = adapter.getRemoteDevice(address);
        gatts.put(address, device.connectGatt(context, false, gattCallback, BluetoothDevice.TRANSPORT_LE));
    }

    /**
     * Only requests the disconnect; the gatt stays in the map until the state callback closes it.
     */
    public void disconnect(String address) {
        BluetoothGatt gatt = gatts.get(address);
        if (gatt != null) {
            gatt.disconnect();
        }
    }

    /**
     * Removing the gatt before closing it makes a second close on the same address a no-op.
     */
    private void close(String address) {
        BluetoothGatt gatt = gatts.remove(address);
        if (gatt != null) {
            gatt.close();
        }
    }

    public void discoverAllServices(String address, DiscoverListener listener) {
        BluetoothGatt gatt = gatts.get(address);
        if (gatt == null) {
            onDataError(address, "not connected");
            return;
        }
        // Registered before the request so the result can find it, and removed again if the stack
        // refuses discovery.
        discoverListeners.put(address, listener);
        if (!gatt.discoverServices()) {
            discoverListeners.remove(address);
            onDataError(address, "discovery failed");
        }
    }

    /**
     * Returns what the gatt cached from the last discovery, which is empty before any discovery
     * completes.
     */
    public List<BluetoothGattService> getServices(String address) {
        BluetoothGatt gatt = gatts.get(address);
        return gatt == null ? Collections.emptyList() : gatt.getServices();
    }

    public List<BluetoothGattCharacteristic> getChars(String address, UUID serviceUuid) {
        BluetoothGattService service = findService(address, serviceUuid);
        return service == null ? Collections.emptyList() : service.getCharacteristics();
    }

    private BluetoothGattService findService(String address, UUID serviceUuid) {
        BluetoothGatt gatt = gatts.get(address);
        return gatt == null ? null : gatt.getService(serviceUuid);
    }

    /**
     * findCharacteristic has already reported a missing characteristic, so this returns without
     * calling the listener.
     */
    public void read(String address, UUID serviceUuid, UUID charUuid, ReadListener listener) {
        BluetoothGattCharacteristic characteristic = findCharacteristic(address, serviceUuid, charUuid);
        if (characteristic == null) {
            return;
        }
        readListeners.put(address, listener);
        // A refused request, for example while another GATT operation is pending, drops the
        // listener and is reported as a data error.
        if (!gatts.get(address).readCharacteristic(characteristic)) {
            readListeners.remove(address);
            onDataError(address, "read failed: " + charUuid);
        }
    }

    public void writeWithResponse(String address, UUID serviceUuid, UUID charUuid, byte[] data) {
        write(address, serviceUuid, charUuid, data, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
    }

    public void writeWithoutResponse(String address, UUID serviceUuid, UUID charUuid, byte[] data) {
        write(address, serviceUuid, charUuid, data, BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
    }

    private void write(String address, UUID serviceUuid, UUID charUuid, byte[] data, int writeType) {
        BluetoothGattCharacteristic characteristic = findCharacteristic(address, serviceUuid, charUuid);
        if (characteristic == null) {
            return;
        }
        // Write type and value are set on the characteristic object just before the write call,
        // which sends them.
        characteristic.setWriteType(writeType);
        characteristic.setValue(data);
        // A refused write is reported once as a data error with GATT_FAILURE and is not retried.
        if (!gatts.get(address).writeCharacteristic(characteristic)) {
            onDataError(address, "write failed: " + charUuid);
        }
    }

    /**
     * Reports a data error and returns null when the device isn't connected or lacks the
     * characteristic.
     */
    private BluetoothGattCharacteristic findCharacteristic(String address, UUID serviceUuid, UUID charUuid) {
        BluetoothGattService service = findService(address, serviceUuid);
        BluetoothGattCharacteristic characteristic = service == null ? null : service.getCharacteristic(charUuid);
        if (characteristic == null) {
            onDataError(address, "no characteristic: " + serviceUuid + " " + charUuid);
        }
        return characteristic;
    }

    /**
     * Each message goes to the log and to every DataCallback with status GATT_FAILURE.
     */
    private void onDataError(String address, String message) {
        Log.e(TAG, "onDataError: " + address + " " + message);
        for (DataCallback callback : dataCallbacks) {
            callback.onDataError(address, message, BluetoothGatt.GATT_FAILURE);
        }
    }

    public void dispose() {
        stopScan();
        // ConcurrentHashMap allows close() to remove entries while this loop runs; each gatt gets
        // disconnect and then close right away, so it is freed here rather than in the state
        // callback.
        for (String address : gatts.keySet()) {
            disconnect(address);
            close(address);
        }
    }
}
