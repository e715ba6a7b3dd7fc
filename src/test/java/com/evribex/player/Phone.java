package com.evribex.player;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanResult;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.MediaFormat;
import android.net.Uri;
import android.provider.MediaStore;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeArray;
import com.facebook.react.bridge.WritableNativeMap;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

/**
 * The React Native app's side and the phone's, for the tests and the example: a context with an
 * activity and an event emitter, the modules from PlayerPackage, and the hardware set up through
 * Robolectric's shadows.
 */
public class Phone {
    /**
     * One rate serves tone generation, microphone pacing, the stereo file and playback pacing.
     */
    public static final int SAMPLE_RATE = 44100;
    /**
     * The service and characteristic UUIDs that serve builds and the tests look up.
     */
    public static final String SERVICE = "6e400001-b5a3-f393-e0a9-e50e24dcca9e";
    public static final String CHARACTERISTIC = "6e400002-b5a3-f393-e0a9-e50e24dcca9e";

    public final Application application = RuntimeEnvironment.getApplication();
    public final ReactApplicationContext context = new ReactApplicationContext(application);
    /** Each event JavaScript got: its name, then its data. */
    public final List<Object[]> events = new ArrayList<>();
    /**
     * The modules are built once per Phone with this context; module picks one by getName.
     */
    public final List<NativeModule> modules = new PlayerPackage().createNativeModules(context);

    public Phone() {
        // Resumes the context with a set-up activity, so the modules see a current activity.
        context.onHostResume(Robolectric.buildActivity(Activity.class).setup().get());
        context.setEventEmitter((name, data) -> {
            // The lock keeps the list consistent if events are emitted from more than one thread.
            synchronized (events) {
                events.add(new Object[]{name, data});
            }
        });
    }

    @SuppressWarnings("unchecked")
    public <T extends NativeModule> T module(String name) {
        // Throws NoSuchElementException if no module has that name, and the caller's type is an
        // unchecked cast.
        return (T) modules.stream().filter(m -> m.getName().equals(name)).findFirst().get();
    }

    /** As a user granting them at the prompts. */
    public void grant(String... permissions) {
        shadowOf(application).grantPermissions(permissions);
    }

    // ---- sound ----

    /** A sine of that amplitude (0 to 1) at sample n. */
    public static short sine(double hz, double amplitude, long n) {
        // An amplitude of 0.5 peaks near 16383, and the phase advances hz / 44100 cycles per
        // sample.
        return (short) (amplitude * Short.MAX_VALUE * Math.sin(2 * Math.PI * hz * n / SAMPLE_RATE));
    }

    /** The microphone hears silence for quietSeconds, then a tone; reads take real time. */
    public static void microphone(double quietSeconds, double toneHz) {
        // n counts samples across reads, so the tone continues without a jump from one read to the
        // next.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            long n = 0;

            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean isBlocking) {
                for (int i = 0; i < size; i++, n++) {
                    // toneN is negative for the first quietSeconds * 44100 samples, for example
                    // 13230 samples for 0.3 s, and these samples read 0. The tone then starts at
                    // phase 0.
                    long toneN = n - (long) (quietSeconds * SAMPLE_RATE);
                    data[offset + i] = toneN < 0 ? 0 : sine(toneHz, 0.5, toneN);
                }
                // Sleeps size * 1000 / 44100 ms, so 4410 samples take 100 ms and capture runs at
                // roughly real-time speed.
                sleep(size * 1000L / SAMPLE_RATE);
                return size;
            }
        });
    }

    /**
     * A band mapped to one motor, as the app's config JSON holds it.
     */
    public static WritableMap setting(int fromHz, int toHz, String position, int index) {
        WritableMap target = new WritableNativeMap();
        target.putString("position", position);
        target.putInt("index", index);
        WritableArray targets = new WritableNativeArray();
        targets.pushMap(target);
        WritableMap setting = new WritableNativeMap();
        setting.putDouble("threshold", 0.5);
        setting.putInt("frequencyFrom", fromHz);
        setting.putInt("frequencyTo", toHz);
        setting.putDouble("volume", 1);
        setting.putInt("windowSize", 100);
        setting.putArray("targets", targets);
        return setting;
    }

    public static WritableMap config(String name, WritableMap... settings) {
        WritableArray list = new WritableNativeArray();
        for (WritableMap setting : settings) {
            list.pushMap(setting);
        }
        WritableMap config = new WritableNativeMap();
        config.putString("name", name);
        config.putArray("settings", list);
        return config;
    }

    /** The four frames of fetchData, decoded: VestFront, VestBack, ForearmL, ForearmR. */
    public static byte[][] frames(Object fetched) {
        // Expects at least four Base64 strings in the fetched array and decodes the first four.
        List<Object> list = ((WritableArray) fetched).toArrayList();
        byte[][] frames = new byte[4][];
        for (int i = 0; i < 4; i++) {
            frames[i] = Base64.getDecoder().decode((String) list.get(i));
        }
        return frames;
    }

    // ---- music ----

    /** The media store's rows: id, title, artist, album, path, duration in ms. */
    public static final List<Object[]> mediaRows = new ArrayList<>();

    public static class MediaStoreProvider extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // The cursor ignores projection, selection and sort order, so it returns every
            // mediaRows row in list order. The columns follow the row layout.
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Audio.Media._ID,
                    MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.ALBUM,
                    MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.DURATION});
            mediaRows.forEach(cursor::addRow);
            return cursor;
        }

        /**
         * The provider only answers queries; the write operations change nothing.
         */
        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** A media store holding these rows, whose files decode to PCM; output plays in real time. */
    public static void mediaStore(Object[]... rows) {
        // Clearing first keeps rows from an earlier call out of this store.
        mediaRows.clear();
        mediaRows.addAll(List.of(rows));
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        // The raw-audio decoder copies each 8192-byte input to its output unchanged, so the file's
        // PCM arrives as the decoded audio.
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_AUDIO_RAW,
                new ShadowMediaCodec.CodecConfig(8192, 8192, (in, out) -> out.put(in)));
        // Each AudioTrack write sleeps for its playing time at 4 bytes per stereo 16-bit frame, so
        // 8192 bytes take 8192000 / 176400, about 46 ms.
        ShadowAudioTrack.addAudioDataListener((track, bytes, format) -> sleep(bytes.length * 1000L / (SAMPLE_RATE * 4)));
    }

    /** The file at path: seconds of stereo 16-bit PCM, a tone on the left, silence on the right. */
    public static void stereoFile(String path, double seconds, double leftHz) {
        // For example, 4 s gives 176400 frames, or 705600 bytes.
        int frames = (int) (seconds * SAMPLE_RATE);
        ByteBuffer pcm = ByteBuffer.allocate(frames * 4).order(ByteOrder.LITTLE_ENDIAN);
        for (int n = 0; n < frames; n++) {
            // Each frame is a left sample followed by a right sample of 0, both little-endian.
            pcm.putShort(sine(leftHz, 0.5, n)).putShort((short) 0);
        }
        MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_RAW, SAMPLE_RATE, 2);
        // The duration is in microseconds.
        format.setLong(MediaFormat.KEY_DURATION, (long) (seconds * 1000 * 1000));
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(path), format, pcm.array());
    }

    // ---- Bluetooth LE ----

    public BluetoothAdapter adapter() {
        return application.getSystemService(BluetoothManager.class).getAdapter();
    }

    /** A device advertising before the scan starts. */
    public BluetoothDevice advertise(String name, String address, int rssi) {
        // The scan result is queued with the given rssi, no scan record and a timestamp of 0.
        BluetoothDevice device = adapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(adapter().getBluetoothLeScanner()).addScanResult(new ScanResult(device, null, rssi, 0));
        return device;
    }

    /** The device's GATT server, once the app has opened it: one service with one characteristic. */
    public static BluetoothGattCharacteristic serve(BluetoothDevice device, byte[] value) {
        // get(0) needs a GATT the app has already opened to this device. Before connect the list
        // is empty and get throws.
        BluetoothGattService service = new BluetoothGattService(UUID.fromString(SERVICE),
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(
                UUID.fromString(CHARACTERISTIC),
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE
                        | BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_READ);
        characteristic.setValue(value);
        service.addCharacteristic(characteristic);
        shadowOf(shadowOf(device).getBluetoothGatts().get(0)).addDiscoverableService(service);
        return characteristic;
    }

    // ---- the bridge ----

    /** A promise that JavaScript awaits. */
    public static class Result implements Promise {
        /**
         * The latch releases on the first resolve or reject. Later calls still overwrite value or
         * error.
         */
        private final CountDownLatch settled = new CountDownLatch(1);
        public Object value;
        public Throwable error;

        @Override
        public void resolve(Object value) {
            this.value = value;
            settled.countDown();
        }

        @Override
        public void reject(Throwable throwable) {
            error = throwable;
            settled.countDown();
        }

        @Override
        public void reject(String code, String message) {
            // Folds the code and message into one Exception message of the form code: message.
            reject(new Exception(code + ": " + message));
        }

        /** Waits for the promise; true when it settled. */
        public boolean settled() {
            try {
                // Returns false if nothing settles within 5 s.
                return settled.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }

        @Override
        public String toString() {
            // Gives the text that PlayerExample prints for each call.
            return error != null ? "rejected: " + error.getMessage() : "resolved: " + value;
        }
    }

    /** Calls a @ReactMethod with a promise, and waits for it to settle. */
    public static Result call(Consumer<Result> method) {
        // The method runs on this thread. If it settles later on another thread, settled waits up
        // to 5 s before call fails.
        Result result = new Result();
        method.accept(result);
        if (!result.settled()) {
            throw new AssertionError("promise never settled");
        }
        return result;
    }

    /**
     * Pulls the value entry out of an emitted event's data as a map.
     */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> eventValue(Object data) {
        return (Map<String, Object>) ((WritableMap) data).toHashMap().get("value");
    }

    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Returns early and sets the interrupt flag again, so callers can still see the
            // interrupt.
            Thread.currentThread().interrupt();
        }
    }
}
