/*
 * Exposes Bluetooth LE operations to JavaScript by delegating to a BluetoothLeModule. The module
 * is created lazily by createManager or startScan, and only when the app holds Bluetooth
 * permission. On creation, this class registers itself for connect, scan and data callbacks, and
 * it turns those callbacks into device events for JavaScript. Map payloads are wrapped under a
 * "value" key. Byte data crosses the bridge as Base64: it is decoded before writes and encoded
 * after reads. Request-style calls report their outcome through the promise each one receives.
 */
package com.evribex.player.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.support.annotation.Nullable;
import android.util.Log;

import com.evribex.ble.BluetoothLeModule;
import com.evribex.ble.ConnectCallback;
import com.evribex.ble.DataCallback;
import com.evribex.ble.ScanCallback;
import com.evribex.commons.PermissionUtils;
import com.evribex.commons.utils.LogUtils;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeArray;
import com.facebook.react.bridge.WritableNativeMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.util.List;
import java.util.UUID;

public class BluetoothModule extends ReactContextBaseJavaModule
        implements ConnectCallback, ScanCallback, DataCallback {
    public static final String TAG = LogUtils.makeLogTag(BluetoothModule.class);

    /**
     * Null until startModule succeeds. Every bridge method checks it before use.
     */
    private BluetoothLeModule bluetoothLeModule;


    public BluetoothModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    /**
     * Without permission it returns without creating the module, so later calls find the field
     * null until startScan or a later createManager succeeds.
     */
    @ReactMethod
    public void createManager() {
        // Javascript wrapper has to call this to create instance.
        Log.i(TAG, "createManager()");

        // if not have authority, do nothing
        if (!PermissionUtils.hasBluetoothPermission(getCurrentActivity()))
            return;

        startModule();
    }

    /**
     * Registers this object for all three callback kinds, so onConnect, onDisconnect, onScan and
     * onRead are driven by this single module instance.
     */
    private void startModule() {
        Log.i(TAG, "startModule");

        bluetoothLeModule = new BluetoothLeModule(getReactApplicationContext(), "Tact");
        bluetoothLeModule.addConnectCallback(this);
        bluetoothLeModule.addScanCallback(this);
        bluetoothLeModule.addDataCallback(this);
    }

    /**
     * Does nothing if the module was never created.
     */
    @ReactMethod
    public void destroyManager() {
        Log.i(TAG, "destroyManager()");

        if (bluetoothLeModule == null)
            return;

        bluetoothLeModule.dispose();
    }

    /**
     * The answer rests only on the permission check. With permission it resolves "PoweredOn" and
     * also emits an onStateChanged event carrying the same string.
     */
    @ReactMethod
    public void getCurrentState(Promise promise) {
        Log.i(TAG, "getCurrentState()");

        if (!PermissionUtils.hasBluetoothPermission(getCurrentActivity())) {
            promise.resolve("NoAuthority");
            return;
        }

        promise.resolve("PoweredOn");
        sendStringEvent("onStateChanged", "PoweredOn");
    }

    /**
     * Creates the module lazily if createManager has not, so a scan can be the first call. Without
     * permission it returns without scanning.
     */
    @ReactMethod
    public void startScan() {
        Log.i(TAG, "startScan: ");
        // if not have authority, do nothing
        if (bluetoothLeModule == null) {
            if (!PermissionUtils.hasBluetoothPermission(getCurrentActivity()))
                return;

            startModule();
        }

        bluetoothLeModule.scan();
    }

    @ReactMethod
    public void stopScan() {
        Log.i(TAG, "stopScan: ");
        if (bluetoothLeModule == null)
            return;

        bluetoothLeModule.stopScan();
    }

    /**
     * Both early rejections use an empty error code. The promise resolves with null from the
     * module's connect callback. A connection error is reported separately through
     * onConnectionError as an event.
     */
    @ReactMethod
    public void connect(String id, final Promise promise) {
        if (bluetoothLeModule == null) {
            promise.reject("", "no module");
            return;
        }

        if (id == null) {
            Log.i(TAG, "connect: id is null");
            promise.reject("", "no address");
            return;
        }

        Log.i(TAG, "connect: " + id);
        bluetoothLeModule.connect(id, (address) -> promise.resolve(null));
    }

    @ReactMethod
    public void cancelConnection(String id) {
        if (bluetoothLeModule == null)
            return;

        if (id == null) {
            Log.i(TAG, "cancelConnection: id is null");
            return;
        }

        Log.i(TAG, "cancelConnection: " + id);
        bluetoothLeModule.disconnect(id);
    }

    /**
     * Resolves with null once the module signals that discovery for this device has finished.
     */
    @ReactMethod
    public void discoverAllServicesCharacteristics(String id, final Promise promise) {
        if (bluetoothLeModule == null) {
            promise.reject("", "no module");
            return;
        }

        if (id == null) {
            Log.i(TAG, "discoverAllServicesCharacteristics: id is null");
            promise.reject("", "no address");
            return;
        }

        bluetoothLeModule.discoverAllServices(id, () -> promise.resolve(null));
    }

    /**
     * A null id resolves an empty array rather than rejecting. Otherwise it resolves the UUID
     * strings of the services the module reports for this device.
     */
    @ReactMethod
    public void getServices(String id, final Promise promise) {
        if (bluetoothLeModule == null)
            return;

        WritableArray list = new WritableNativeArray();

        if (id == null) {
            Log.i(TAG, "getServices: id is null");
            promise.resolve(list);
            return;
        }

        List<BluetoothGattService> services = bluetoothLeModule.getServices(id);

        for (BluetoothGattService service : services)
            list.pushString(service.getUuid().toString());

        Log.i(TAG, "getServices: " + id);

        promise.resolve(list);
    }

    /**
     * Unlike getServices, a null id rejects here. The service UUID string is parsed by
     * UUID.fromString, which throws on malformed input; no handler here catches that.
     */
    @ReactMethod
    public void getCharacteristics(String id, String uuid, final Promise promise) {
        if (bluetoothLeModule == null)
            return;

        if (id == null) {
            Log.i(TAG, "getServices: id is null");
            promise.reject("", "no address");
            return;
        }

        WritableArray list = new WritableNativeArray();
        List<BluetoothGattCharacteristic> chars = bluetoothLeModule.getChars(id, UUID.fromString(uuid));

        for (BluetoothGattCharacteristic characteristic : chars)
            list.pushString(characteristic.getUuid().toString());

        promise.resolve(list);

    }

    /**
     * Resolves with the Base64 of the bytes the read callback delivers; the callback's status is
     * not checked. Exceptions thrown while starting the read, such as a malformed UUID, reject the
     * promise.
     */
    @ReactMethod
    public void readCharacteristic(String address, String serviceUuid, String characteristicUuid, final Promise promise) {
        if (bluetoothLeModule == null)
            return;

        try {
            bluetoothLeModule.read(address, UUID.fromString(serviceUuid),
                    UUID.fromString(characteristicUuid), (id, uuid, data, status) -> {
                        promise.resolve(Base64Converter.encode(data));
                    });
        } catch (Exception e) {
            Log.e(TAG, "readCharacteristic: ", e);
            promise.reject(e);
        }
    }

    /**
     * Resolves with an empty string once the module call returns. Catching Throwable makes Base64
     * decode failures and malformed UUIDs reject the promise.
     */
    @ReactMethod
    public void writeWithResponse(String value, String id, String serviceUuid,
                                  String characteristicUuid, final Promise promise) {
        if (bluetoothLeModule == null)
            return;

        try {
            byte[] data = Base64Converter.decode(value);
            bluetoothLeModule.writeWithResponse(id, UUID.fromString(serviceUuid),
                    UUID.fromString(characteristicUuid), data);
            promise.resolve("");
        } catch (Throwable e) {
            Log.e(TAG, "writeWithoutResponse: ", e);
            promise.reject(e);
        }
    }

    /**
     * Same flow as writeWithResponse, except the promise resolves with null.
     */
    @ReactMethod
    public void writeWithoutResponse(String value,
                                     String id, String serviceUuid,
                                     String characteristicUuid, final Promise promise) {
        if (bluetoothLeModule == null)
            return;

        try {
            byte[] data = Base64Converter.decode(value);
            bluetoothLeModule.writeWithoutResponse(id,
                    UUID.fromString(serviceUuid),
                    UUID.fromString(characteristicUuid),
                    data);
            promise.resolve(null);
        } catch (Throwable e) {
            Log.e(TAG, "writeWithoutResponse: ", e);
            promise.reject(e);
        }
    }

    @ReactMethod
    public void startCharacteristicNotifications(String id,
                                                 String serviceUuid, String characteristicUuid, final Promise promise) {
        Log.e(TAG, "startCharacteristicNotifications");
    }

    @ReactMethod
    public void stopCharacteristicNotifications(String id,
                                                String serviceUuid,
                                                String characteristicUuid,
                                                final Promise promise) {
        Log.e(TAG, "stopCharacteristicNotifications");
    }

    @Override
    public String getName() {
        return "BluetoothModule";
    }


    /**
     * This method will be called when connect bluetooth device.
     *
     * @param address device id
     */
    @Override
    public void onConnect(String address) {
        Log.i(TAG, "onConnect: " + address);
    }

    /**
     * This method will be called when disconnect bluetooth device.
     *
     * @param address device id
     */
    @Override
    public void onDisconnect(String address) {
        Log.e(TAG, "onDisconnect: " + address);

        WritableMap data = new WritableNativeMap();
        data.putString("deviceID", address);
        data.putString("id", address);

        sendEvent("onDisconnect", data);
    }

    @Override
    public void onConnectionError(String address) {
        Log.e(TAG, "onConnectionError: " + address);

        WritableMap data = new WritableNativeMap();
        data.putString("deviceID", address);
        data.putString("id", address);

        sendEvent("onDisconnect", data);
    }

    /**
     * The payload is nested under "value", so listeners read event.value.deviceID and not
     * event.deviceID.
     */
    private void sendEvent(String eventName, @Nullable WritableMap params) {
        final WritableMap data = new WritableNativeMap();
        data.putMap("value", params);

        getReactApplicationContext()
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit(eventName, data);
    }

    /**
     * Emits the string as the event body with no "value" wrapper, unlike sendEvent.
     */
    private void sendStringEvent(String eventName, String param) {
        getReactApplicationContext()
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit(eventName, param);
    }

    @Override
    public void onScan(BluetoothDevice device, int rssi) {
        WritableMap data = new WritableNativeMap();
        data.putString("name", device.getName());
        data.putString("deviceID", device.getAddress());
        data.putInt("rssi", rssi);

        sendEvent("onDeviceFound", data);

    }

    @Override
    public void onDataError(String deviceId, String message, int status) {

    }

    /**
     * This method will be called when read operation complete.
     *
     * @param deviceId       device id
     * @param characteristic device characteristic uuid
     * @param value          read value
     * @param status         read status
     */
    @Override
    public void onRead(String deviceId, UUID characteristic, byte[] value, int status) {
        WritableMap data = new WritableNativeMap();
        data.putString("deviceID", deviceId);
        data.putString("id", deviceId);
        data.putString("value", Base64Converter.encode(value));

        sendEvent("onValueRead", data);
    }

    /**
     * This method will be called when write operation complete.
     *
     * @param deviceId       device id
     * @param characteristic device characteristic uuid
     * @param status         write status
     */
    @Override
    public void onWrite(String deviceId, UUID characteristic, int status) {

    }
}
