/*
 * Bridges audio-to-haptic conversion to JavaScript by wrapping an AudioToHaptic instance that
 * createManager must build before any other call. The converter's callback stores the latest
 * per-position haptic bytes as Base64 strings in a shared four-slot array. fetchData hands that
 * array to JavaScript on request. start and stop toggle capture and record whether it is running,
 * so changeCaptureMode restarts capture only when it is active. setConfigFile turns a JavaScript
 * settings map into a Config and passes it to the converter.
 */
package com.evribex.player.audio;

import android.util.Log;

import com.evribex.audiohaptic.AudioToHaptic;
import com.evribex.audiohaptic.PositionType;
import com.evribex.audiohaptic.model.Config;
import com.evribex.audiohaptic.model.Motor;
import com.evribex.audiohaptic.model.Setting;
import com.evribex.audiohaptic.processing.AnalyzerParameters;
import com.evribex.commons.utils.LogUtils;
import com.evribex.player.MapUtils;
import com.evribex.player.bluetooth.Base64Converter;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableNativeArray;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class AudioModule extends ReactContextBaseJavaModule {
    public static final String TAG = LogUtils.makeLogTag(AudioModule.class);

    /**
     * Null until createManager runs; start, stop, changeCaptureMode and setConfigFile all
     * dereference it.
     */
    private AudioToHaptic audioToHaptic;

    /**
     * Slots in fixed order: VestFront, VestBack, ForearmL, ForearmR. Each converter callback
     * overwrites them, and they stay null until the first callback.
     */
    private String values[] = new String[4];

    /**
     * Default-constructed parameters given to the converter when createManager builds it.
     */
    private AnalyzerParameters analyzerParameters = new AnalyzerParameters();

    /**
     * Set by start and cleared by stop, so changeCaptureMode restarts only a capture that is
     * running.
     */
    private boolean isStarted;

    public AudioModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @ReactMethod
    public void createManager() {
        // Javascript wrapper has to call this to create instance.
        Log.i(TAG, "createManager()");

        // For each result map the converter delivers, the four positions are encoded into their
        // fixed slots.
        this.audioToHaptic = new AudioToHaptic(analyzerParameters, hapticMap -> {
            values[0] = Base64Converter.encode(hapticMap.get(PositionType.VestFront));
            values[1] = Base64Converter.encode(hapticMap.get(PositionType.VestBack));
            values[2] = Base64Converter.encode(hapticMap.get(PositionType.ForearmL));
            values[3] = Base64Converter.encode(hapticMap.get(PositionType.ForearmR));
        });
    }


    @ReactMethod
    public void start() {
        Log.i(TAG, "start()");

        this.audioToHaptic.start();

        isStarted = true;
    }

    @ReactMethod
    public void stop() {
        Log.i(TAG, "stop()");

        this.audioToHaptic.stop();
        isStarted = false;
    }

    @ReactMethod
    public void changeCaptureMode(int mode) {
        Log.i(TAG, "changeCaptureMode() " + mode);

        // mode is ignored on Android; a running capture is only restarted
        if (isStarted) {
            // Stop comes first so the converter is restarted rather than started twice.
            this.audioToHaptic.stop();
            this.audioToHaptic.start();
        }
    }

    /**
     * Resolves with a four-element string array in the slot order of values, holding whatever the
     * last callback stored. Nothing is computed here.
     */
    @ReactMethod
    public void fetchData(Promise promise) {
        Log.i(TAG, "fetchData()");

        try {
            WritableArray result = new WritableNativeArray();

            for (int i = 0; i < 4; i++) {
                result.pushString(values[i]);
            }

            promise.resolve(result);
        } catch (Exception e) {
            Log.e(TAG, "fetchData: ", e);
            promise.reject(e);
        }
    }

    /**
     * Expects a map with "name" and a "settings" array. Each setting carries threshold,
     * frequencyFrom, frequencyTo, volume, windowSize and a "targets" list of maps with "position"
     * and "index".
     */
    @ReactMethod
    public void setConfigFile(ReadableMap args) {
        Log.i(TAG, "setConfigFile: " + args.toString());

        List<Setting> settings = new ArrayList<>();

        Config config = new Config();

        try {
            ReadableArray readableSettings = args.getArray("settings");

            config.setName(args.getString("name"));
            config.setSettings(settings);

            // toArrayList yields untyped elements, so the list is cast through a raw ArrayList.
            // Each element is treated as a settings map.
            ArrayList<Map> mapList = (ArrayList<Map>) (ArrayList) readableSettings.toArrayList();
            for (Map map : mapList) {
                Setting setting = new Setting();
                setting.setThreshold(MapUtils.getFloat(map, "threshold"));
                setting.setFrequencyFrom(MapUtils.getInteger(map, "frequencyFrom"));
                setting.setFrequencyTo(MapUtils.getInteger(map, "frequencyTo"));
                setting.setVolume(MapUtils.getFloat(map, "volume"));
                setting.setWindowSize(MapUtils.getInteger(map, "windowSize"));

                List<Map> pairs = (List<Map>) MapUtils.getObject(map, "targets");
                List<Motor> motors = new ArrayList<>();

                for(Map pair : pairs) {
                    Motor motor = new Motor();
                    // valueOf needs the exact enum constant name, such as "VestFront". Any other
                    // string throws and aborts the whole call.
                    motor.setPosition(PositionType.valueOf(MapUtils.getString(pair, "position")));
                    motor.setIndex(MapUtils.getInteger(pair, "index"));

                    motors.add(motor);
                }

                setting.setTargets(motors);
                settings.add(setting);
            }

            Log.i(TAG, "setConfigFile: " + config);
            // Runs only after every setting has parsed. Any exception above jumps to the catch, so
            // setConfFile is not called with a partial config.
            this.audioToHaptic.setConfFile(config);

        } catch (Exception e) {
            Log.e(TAG, "Failed to set setConfigFile: ", e);
        }

    }

    @Override
    public String getName() {
        return "AudioModule";
    }
}
