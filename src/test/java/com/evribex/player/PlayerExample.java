/*
 * Runs one scripted session through AudioModule, MusicPlayerModule and BluetoothModule in turn,
 * printing each promise result, each emitted event and the decoded frames instead of asserting.
 * The live section captures the microphone tone for about a second. The music section plays a
 * track with a tone on its left channel, then pauses, resumes and stops it. The Bluetooth section
 * scans, connects, discovers the served characteristic, writes one packed vest frame and reads it
 * back. All permissions are granted up front, so no module is refused.
 */
package com.evribex.player;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothDevice;

import com.evribex.audiohaptic.music.Utils;
import com.evribex.player.audio.AudioModule;
import com.evribex.player.bluetooth.Base64Converter;
import com.evribex.player.bluetooth.BluetoothModule;
import com.evribex.player.music.MusicPlayerModule;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableNativeArray;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.function.Consumer;

/**
 * The example: plays the React Native app's JavaScript side against the three modules, with the
 * phone's side set up by Phone. Run with: mvn -B test -Dtest=PlayerExample
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerExample {
    private final Phone phone = new Phone();

    /**
     * Prints the name with resolved and the value, or with rejected and the message, and returns
     * the value, which is null after a rejection.
     */
    private static Object call(String name, Consumer<Phone.Result> method) {
        Phone.Result result = Phone.call(method);
        System.out.println(name + " " + result);
        return result.value;
    }

    private static void printFrames(String name, Object fetched) {
        byte[][] frames = Phone.frames(fetched);
        // Prints the frames in the order that Phone.frames decodes them.
        System.out.println(name + " VestFront " + Arrays.toString(frames[0]) + " VestBack " + Arrays.toString(frames[1])
                + " ForearmL " + Arrays.toString(frames[2]) + " ForearmR " + Arrays.toString(frames[3]));
    }

    @Test
    public void run() {
        // Replaces Phone's recording emitter, so events go to standard output and phone.events
        // stays empty.
        phone.context.setEventEmitter((name, data) -> System.out.println("event " + name + " " + data));
        phone.grant(Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_MEDIA_AUDIO,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);

        // live sound: the microphone hears a 200 Hz tone after 0.3 s
        Phone.microphone(0.3, 200);
        AudioModule audio = phone.module("AudioModule");
        audio.createManager();
        audio.setConfigFile(Phone.config("live", Phone.setting(100, 300, "VestFront", 0),
                Phone.setting(2000, 4000, "ForearmR", 5)));
        audio.start();
        // Five polls 200 ms apart cover about a second. The first may fall inside the 0.3 s of
        // silence, and the values depend on timing.
        for (int i = 0; i < 5; i++) {
            Phone.sleep(200);
            printFrames("AudioModule.fetchData", call("AudioModule.fetchData", audio::fetchData));
        }
        audio.stop();
        // After stop the frames should print as all zeros.
        printFrames("AudioModule.fetchData after stop", call("AudioModule.fetchData", audio::fetchData));

        // music: two tracks, the first with a 100 Hz tone on the left
        Phone.mediaStore(new Object[]{1L, "Bass line", "Band", "First", "/sdcard/Music/bass.pcm", 200000L},
                new Object[]{2L, "Quiet", "Band", "First", "/sdcard/Music/quiet.pcm", 60000L});
        Phone.stereoFile("/sdcard/Music/bass.pcm", 4, 100);
        MusicPlayerModule music = phone.module("MusicPlayerModule");
        music.create();
        call("MusicPlayerModule.getMusicList", music::getMusicList);
        WritableArray configs = new WritableNativeArray();
        configs.pushMap(Phone.config("left", Phone.setting(50, 150, "ForearmL", 0), Phone.setting(50, 150, "VestFront", 0)));
        configs.pushMap(Phone.config("right", Phone.setting(50, 150, "ForearmR", 0), Phone.setting(50, 150, "VestFront", 2)));
        // Both configs are installed in a single call.
        music.setConfigFile(configs);
        call("MusicPlayerModule.play", result -> music.play("1", result));
        for (int i = 0; i < 3; i++) {
            Phone.sleep(200);
            printFrames("MusicPlayerModule.fetchData", call("MusicPlayerModule.fetchData", music::fetchData));
        }
        call("MusicPlayerModule.pause", music::pause);
        // Waits 100 ms after pause before reading the frames.
        Phone.sleep(100);
        printFrames("MusicPlayerModule.fetchData paused", call("MusicPlayerModule.fetchData", music::fetchData));
        call("MusicPlayerModule.resume", music::resume);
        call("MusicPlayerModule.stop", music::stop);

        // Bluetooth LE: one vest advertising
        String vest = "AA:BB:CC:DD:EE:01";
        // Advertises only now, on the same adapter the module scans.
        BluetoothDevice device = phone.advertise("Tactal vest", vest, -40);
        BluetoothModule bluetooth = phone.module("BluetoothModule");
        bluetooth.createManager();
        call("BluetoothModule.getCurrentState", bluetooth::getCurrentState);
        bluetooth.startScan();
        bluetooth.stopScan();
        Phone.Result connected = new Phone.Result();
        bluetooth.connect(vest, connected);
        // The first GATT the module opened reports the connection, which lets connect settle.
        shadowOf(shadowOf(device).getBluetoothGatts().get(0)).notifyConnection(vest);
        // Waits up to 5 s; the outcome is only printed.
        connected.settled();
        System.out.println("BluetoothModule.connect " + connected);
        // Serves after connect, since serve needs the GATT that connect opened, and the
        // characteristic starts as 20 zero bytes.
        Phone.serve(device, new byte[20]);
        call("BluetoothModule.discoverAllServicesCharacteristics", result -> bluetooth.discoverAllServicesCharacteristics(vest, result));
        call("BluetoothModule.getServices", result -> bluetooth.getServices(vest, result));
        call("BluetoothModule.getCharacteristics", result -> bluetooth.getCharacteristics(vest, Phone.SERVICE, result));
        byte[] front = new byte[20];
        // By the packing rules, 100 on front[0] gives 0xF0 in byte 0 and the rest stays 0.
        front[0] = 100;
        // The packed frame is sent as Base64 text, which the write methods expect.
        String frame = Base64Converter.encode(Utils.vestBytesToBytes(front, new byte[20]));
        call("BluetoothModule.writeWithoutResponse " + frame, result ->
                bluetooth.writeWithoutResponse(frame, vest, Phone.SERVICE, Phone.CHARACTERISTIC, result));
        call("BluetoothModule.readCharacteristic", result ->
                bluetooth.readCharacteristic(vest, Phone.SERVICE, Phone.CHARACTERISTIC, result));
        // Cancelling the connection should print an onDisconnect event before the manager is
        // destroyed.
        bluetooth.cancelConnection(vest);
        bluetooth.destroyManager();
    }
}
