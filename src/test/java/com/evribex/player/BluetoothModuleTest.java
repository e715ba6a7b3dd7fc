/*
 * Exercises BluetoothModule's BLE flow against Robolectric's Bluetooth shadows. Before each test
 * two devices advertise, and a test then grants scan and connect permission, builds the manager,
 * and scans, connects, discovers, reads or writes. Results arrive through Phone.Result promises or
 * as events recorded by Phone, which events filters by name. Anything that serves or talks to the
 * device must follow connected, because it works on the first GATT the module opened to the vest.
 */
package com.evribex.player;

import static com.evribex.player.Phone.call;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothProfile;

import com.evribex.player.bluetooth.BluetoothModule;
import com.facebook.react.bridge.WritableArray;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;

/**
 * BLE state, scan, connection, discovery, reads and writes, through PlayerPackage's
 * BluetoothModule.
 */
@RunWith(RobolectricTestRunner.class)
public class BluetoothModuleTest {
    /**
     * The vest's address, used both to advertise and as the deviceID the module reports.
     */
    private static final String VEST = "AA:BB:CC:DD:EE:01";

    private final Phone phone = new Phone();
    private BluetoothModule bluetooth;
    private BluetoothDevice vest;

    @Before
    public void setUp() {
        bluetooth = phone.module("BluetoothModule");
        vest = phone.advertise("Tactal vest", VEST, -40);
        // A second advertiser at -60, which the scan must leave out.
        phone.advertise("Headphones", "AA:BB:CC:DD:EE:02", -60);
    }


    /**
     * Collects the value map of each recorded event with that name, in the order the events were
     * emitted.
     */
    private List<Map<String, Object>> events(String name) {
        List<Map<String, Object>> found = new ArrayList<>();
        for (Object[] event : phone.events) {
            if (event[0].equals(name)) {
                found.add(Phone.eventValue(event[1]));
            }
        }
        return found;
    }

    private void connected() {
        phone.grant(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        bluetooth.createManager();
        Phone.Result connect = new Phone.Result();
        bluetooth.connect(VEST, connect);
        // the device accepts the connection
        shadowOf(shadowOf(vest).getBluetoothGatts().get(0)).notifyConnection(VEST);
        assertTrue(connect.settled());
    }

    @Test
    public void withoutPermissionNothingIsBuilt() {
        // Without the grant the state is NoAuthority. The calls below return without opening any
        // GATT.
        assertEquals("NoAuthority", call(bluetooth::getCurrentState).value);
        bluetooth.createManager();
        bluetooth.stopScan();
        bluetooth.connect(VEST, new Phone.Result());
        assertTrue(shadowOf(vest).getBluetoothGatts().isEmpty());
    }

    @Test
    public void scanReportsOnlyDevicesWhoseNameHoldsTheFilter() {
        phone.grant(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        bluetooth.createManager();
        // Once permission is granted and the manager is built, the state reads PoweredOn.
        assertEquals("PoweredOn", call(bluetooth::getCurrentState).value);
        bluetooth.startScan();
        bluetooth.stopScan();
        bluetooth.destroyManager();

        List<Map<String, Object>> found = events("onDeviceFound");
        assertEquals(1, found.size());
        assertEquals("Tactal vest", found.get(0).get("name"));
        assertEquals(VEST, found.get(0).get("deviceID"));
        // The int rssi of -40 reaches JavaScript as the double -40.0.
        assertEquals(-40.0, found.get(0).get("rssi"));
    }

    @Test
    public void connectDiscoverListAndCancel() {
        connected();
        // Serves a single service with one characteristic on the GATT that connected opened.
        Phone.serve(vest, new byte[]{1});
        call(result -> bluetooth.discoverAllServicesCharacteristics(VEST, result));
        // Services and characteristics are listed as UUID strings.
        assertEquals(List.of(Phone.SERVICE), ((WritableArray) call(result -> bluetooth.getServices(VEST, result)).value).toArrayList());
        assertEquals(List.of(Phone.CHARACTERISTIC), ((WritableArray) call(result ->
                bluetooth.getCharacteristics(VEST, Phone.SERVICE, result)).value).toArrayList());

        bluetooth.cancelConnection(VEST);
        // Cancelling emits a single onDisconnect that carries the address as both deviceID and id.
        assertEquals(List.of(Map.of("deviceID", VEST, "id", VEST)), events("onDisconnect"));
    }

    @Test
    public void failedConnectionIsReportedAsDisconnect() {
        phone.grant(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        bluetooth.createManager();
        bluetooth.connect(VEST, new Phone.Result());
        // A failed status with a disconnected state is reported exactly like a cancel.
        shadowOf(vest).simulateGattConnectionChange(BluetoothGatt.GATT_FAILURE, BluetoothProfile.STATE_DISCONNECTED);
        assertEquals(List.of(Map.of("deviceID", VEST, "id", VEST)), events("onDisconnect"));
    }

    @Test
    public void writeAndReadCharacteristic() {
        connected();
        Phone.serve(vest, new byte[]{7, 8});
        call(result -> bluetooth.discoverAllServicesCharacteristics(VEST, result));

        // The module takes its payload as Base64, and the shadow's last written bytes show it
        // decoded.
        String frame = Base64.getEncoder().encodeToString(new byte[]{0x12, 0x34});
        assertEquals(null, call(result -> bluetooth.writeWithoutResponse(frame, VEST, Phone.SERVICE, Phone.CHARACTERISTIC, result)).error);
        assertArrayEquals(new byte[]{0x12, 0x34}, shadowOf(shadowOf(vest).getBluetoothGatts().get(0)).getLatestWrittenBytes());
        // A malformed characteristic UUID rejects the promise instead of throwing into the caller.
        assertTrue(call(result -> bluetooth.writeWithResponse(frame, VEST, Phone.SERVICE, "not-a-uuid", result)).error != null);

        // The read gives back the Base64 of the bytes just written, not the initial {7, 8}, and
        // also emits it as onValueRead.
        String read = (String) call(result -> bluetooth.readCharacteristic(VEST, Phone.SERVICE, Phone.CHARACTERISTIC, result)).value;
        assertEquals(Base64.getEncoder().encodeToString(new byte[]{0x12, 0x34}), read);
        assertEquals(read, events("onValueRead").get(0).get("value"));
    }
}
