/*
 * Bridges a local music player into React Native and turns its stereo audio stream into haptic
 * motor frames that JavaScript polls. create must run first, with file permission granted, to
 * build two feedback generators, the audio-to-haptic manager and the player. The player callback
 * splits each stereo block into the manager's left and right feeds. The generators' callbacks
 * write into the shared per-position byte buffers, which fetchData encodes and returns.
 * setConfigFile hands the parsed configs to the generators, and the playback methods act on the
 * player directly, so calls made while it is null reject their promise with the raised exception.
 */
package com.evribex.player.music;

import android.util.Log;

import com.evribex.audiohaptic.FeedbackGenerator;
import com.evribex.audiohaptic.PositionType;
import com.evribex.audiohaptic.model.Config;
import com.evribex.audiohaptic.model.Motor;
import com.evribex.audiohaptic.model.Setting;
import com.evribex.audiohaptic.music.AudioStreamCallback;
import com.evribex.audiohaptic.music.MusicPlayer;
import com.evribex.audiohaptic.music.StereoData;
import com.evribex.audiohaptic.music.model.LocalTrack;
import com.evribex.audiohaptic.processing.AudioToHapticManager;
import com.evribex.commons.PermissionUtils;
import com.evribex.commons.utils.LogUtils;
import com.evribex.player.MapUtils;
import com.evribex.player.bluetooth.Base64Converter;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeArray;
import com.facebook.react.bridge.WritableNativeMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MusicPlayerModule extends ReactContextBaseJavaModule {
    public static final String TAG = LogUtils.makeLogTag(MusicPlayerModule.class);

    /**
     * Holds the latest 20-byte frame for each of the four positions. The generator callbacks write
     * into these arrays in place and fetchData reads them. The map is empty until create gets past
     * the permission check.
     */
    private Map<PositionType, byte[]> currentMotorValues = new HashMap<>();

    /**
     * The left generator owns all of ForearmL and vest bytes whose index modulo 4 is 0 or 1. The
     * right generator owns ForearmR and vest indices 2 and 3, so the two never write the same
     * byte.
     */
    private FeedbackGenerator leftFeedbackGenerator;
    private FeedbackGenerator rightFeedbackGenerator;
    private AudioToHapticManager audioToHapticManager;

    private MusicPlayer musicPlayer;

    public MusicPlayerModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "MusicPlayerModule";
    }

    @ReactMethod
    public void create() {
        Log.d(TAG, "create()");
        // Without permission nothing is built, so the buffers stay empty and every later call that
        // needs the player or generators fails or returns early.
        boolean hasPermission = PermissionUtils.hasFilePermissions(getReactApplicationContext());
        if (!hasPermission) {
            Log.i(TAG, "has no permission");
            return;
        }
        // These run before the already-initialized check, so a repeated create resets all four
        // buffers to zeros even when it then returns. The callbacks look arrays up by key on each
        // call, so they write into the new ones.
        currentMotorValues.put(PositionType.ForearmL, new byte[20]);
        currentMotorValues.put(PositionType.ForearmR, new byte[20]);
        currentMotorValues.put(PositionType.VestFront, new byte[20]);
        currentMotorValues.put(PositionType.VestBack, new byte[20]);

        if (musicPlayer != null) {
            Log.e(TAG, "initialize: already initialized");
            return;
        }

        {
            // For each buffered position this copies from the generator's map in place. It needs
            // every handled key to map to a frame of at least 20 bytes. ForearmR is left untouched
            // here.
            leftFeedbackGenerator = new FeedbackGenerator(map -> {
                for (PositionType pos : currentMotorValues.keySet()) {
                    byte[] frame = map.get(pos);
                    byte[] prevFrame = currentMotorValues.get(pos);

                    if (pos == PositionType.ForearmL) {
                        for (int i = 0; i < prevFrame.length; i++) {
                            prevFrame[i] = frame[i];
                        }
                    } else if (pos == PositionType.VestBack || pos == PositionType.VestFront) {
                        for (int i = 0; i < prevFrame.length; i++) {
                            // Vest bytes form groups of four nodes. For example, i = 5 gives node
                            // 1, which is copied here, while i = 6 gives node 2, which is left for
                            // the right generator.
                            int nodeIndex = i % 4;
                            // 0 and 1
                            if (nodeIndex < 2) {
                                prevFrame[i] = frame[i];
                            }
                        }
                    }
                }
            });

            // This mirrors the left callback: it copies all of ForearmR and vest nodes 2 and 3,
            // and leaves ForearmL unchanged.
            rightFeedbackGenerator = new FeedbackGenerator(map -> {
                for (PositionType pos : currentMotorValues.keySet()) {
                    byte[] frame = map.get(pos);
                    byte[] prevFrame = currentMotorValues.get(pos);

                    if (pos == PositionType.ForearmR) {
                        for (int i = 0; i < prevFrame.length; i++) {
                            prevFrame[i] = frame[i];
                        }
                    } else if (pos == PositionType.VestBack || pos == PositionType.VestFront) {
                        for (int i = 0; i < prevFrame.length; i++) {
                            int nodeIndex = i % 4;
                            // 2 and 3
                            if (nodeIndex >= 2) {
                                prevFrame[i] = frame[i];
                            }
                        }
                    }
                }
            });

            // The manager receives both generators. The player callback below is its only data
            // source, feeding the two channels separately.
            audioToHapticManager = new AudioToHapticManager();
            audioToHapticManager.setLeftFeedbackGenerator(leftFeedbackGenerator);
            audioToHapticManager.setRightFeedbackGenerator(rightFeedbackGenerator);
        }

        musicPlayer = new MusicPlayer(getReactApplicationContext());
        // Pause, stop and error all call stopData, while buffering, start, duration and
        // current-time events are ignored.
        musicPlayer.setPlayerCallback(
                new AudioStreamCallback() {

                    @Override
                    public void onPlayerBuffering() {
                    }

                    @Override
                    public void onPlayerPause() {
                        audioToHapticManager.stopData();
                    }

                    @Override
                    public void onPlayerStart() {
                    }

                    @Override
                    public void onPlayerStop() {
                        audioToHapticManager.stopData();
                    }

                    @Override
                    public void onPlayerError() {
                        audioToHapticManager.stopData();
                    }

                    @Override
                    public void onPlayerDuration(int durationInSecond) {

                    }

                    @Override
                    public void onPlayerCurrentTime(double currentTimeInSecond) {

                    }

                    @Override
                    public void onPlayerDataChange(StereoData data) {
                        // Each stereo block is split so the left channel goes to the left feed and
                        // the right channel to the right feed.
                        audioToHapticManager.feedLeftData(data.getLeft());
                        audioToHapticManager.feedRightData(data.getRight());
                    }
                }
        );
    }

    @ReactMethod
    public void destroy() {
        Log.i(TAG, "destroy()");
        // The player is stopped and its reference cleared. The generators, manager and motor
        // buffers stay, so fetchData still returns the last frames and setConfigFile still applies.
        if (musicPlayer != null) {
            musicPlayer.stop();
        }
        musicPlayer = null;
    }

    /**
     * Resolves with an array of track maps. The duration is divided by 1000, so a value of 215000
     * becomes 215.0. The id is turned into a decimal string, which play parses back.
     */
    @ReactMethod
    public void getMusicList(Promise promise) {
        Log.d(TAG, "getMusicList()");
        try {
            WritableArray result = new WritableNativeArray();
            // A null player, before create or after destroy, rejects without touching the list.
            if (musicPlayer == null) {
                promise.reject(new Exception("music player null"));
                return;
            }
            for (LocalTrack track : musicPlayer.getList()) {
                WritableMap item = new WritableNativeMap();
                item.putString("title", track.getTitle());
                item.putString("album", track.getAlbum());
                item.putString("artist", track.getArtist());
                item.putDouble("duration", track.getDuration() / 1000.);
                item.putString("id", "" + track.getId());
                result.pushMap(item);
            }
            promise.resolve(result);
        } catch (Exception e) {
            Log.e(TAG, "getMusicList: ", e);
            promise.reject(e);
        }
    }

    /**
     * The id string is parsed as a long. A non-numeric id throws NumberFormatException, which the
     * catch block turns into a rejection.
     */
    @ReactMethod
    public void play(String id, Promise promise) {
        Log.d(TAG, "getMusicList()");
        try {
            boolean set = false;
            long target = Long.parseLong(id);
            // This is a linear search that plays only the first track with a matching id. It
            // resolves right after calling play and stops searching.
            for (LocalTrack track : musicPlayer.getList()) {
                if(track.getId() == target) {
                    musicPlayer.play(track);
                    set = true;
                    promise.resolve(null);
                    break;
                }
            }
            // If no track matches, the promise is rejected.
            if(!set) {
                promise.reject(new Exception("wrong id"));
            }
        } catch (Exception e) {
            Log.e(TAG, "getMusicList: ", e);
            promise.reject(e);
        }
    }

    /**
     * Unlike destroy, this keeps the player reference, so play can be called again afterwards.
     */
    @ReactMethod
    public void stop(Promise promise) {
        Log.d(TAG, "getMusicList()");
        try {
            musicPlayer.stop();
            promise.resolve(null);
        } catch (Exception e) {
            Log.e(TAG, "getMusicList: ", e);
            promise.reject(e);
        }
    }

    @ReactMethod
    public void fetchData(Promise promise) {
        try {
            // The order is fixed as VestFront, VestBack, ForearmL, ForearmR, and the JavaScript
            // side must read the four strings in that order.
            String[] base64Frames = new String[4];
            base64Frames[0] = Base64Converter.encode(currentMotorValues.get(PositionType.VestFront));
            base64Frames[1] = Base64Converter.encode(currentMotorValues.get(PositionType.VestBack));
            base64Frames[2] = Base64Converter.encode(currentMotorValues.get(PositionType.ForearmL));
            base64Frames[3] = Base64Converter.encode(currentMotorValues.get(PositionType.ForearmR));

            WritableArray poses = new WritableNativeArray();
            for (int index = 0; index < 4; index++) {
                poses.pushString(base64Frames[index]);
            }
            promise.resolve(poses);
        } catch (Exception e) {
            Log.e(TAG, "fetchData: ", e);
            promise.reject(e);
        }

    }

    /**
     * If create has not built the generators, the call returns silently and the configs are
     * dropped.
     */
    @ReactMethod
    public void setConfigFile(ReadableArray info) {
        if(leftFeedbackGenerator == null) {
            return;
        }
        if(rightFeedbackGenerator == null) {
            return;
        }
        Log.i(TAG, "setConfigFile: " + info.toString());
        List<Config> configs = new ArrayList<>();
        ArrayList<Object> mapList = info.toArrayList();

        // Each entry is parsed on its own, so a bad entry is skipped and later ones move up. For
        // example, with an invalid first entry and valid second and third entries, the second goes
        // left and the third goes right.
        for (int j = 0; j < mapList.size(); j++) {
            Config mConfig = new Config();
            List<Setting> settingList = new ArrayList<>();
            Map map = (Map) mapList.get(j);

            try {
                // An entry needs a name and a settings list. Each setting needs threshold,
                // frequencyFrom, frequencyTo, volume, windowSize and a targets list. A missing or
                // mistyped field throws and discards the whole entry.
                List<Map> list = (List<Map>) MapUtils.getObject(map, "settings");
                mConfig.setName(MapUtils.getString(map, "name"));
                mConfig.setSettings(settingList);
                for (Map settingMap : list) {
                    Setting setting = new Setting();
                    setting.setThreshold(MapUtils.getFloat(settingMap, "threshold"));
                    setting.setFrequencyFrom(MapUtils.getInteger(settingMap, "frequencyFrom"));
                    setting.setFrequencyTo(MapUtils.getInteger(settingMap, "frequencyTo"));
                    setting.setVolume(MapUtils.getFloat(settingMap, "volume"));
                    setting.setWindowSize(MapUtils.getInteger(settingMap, "windowSize"));

                    List<Map> targetList = (List<Map>) MapUtils.getObject(settingMap, "targets");
                    List<Motor> motorList = new ArrayList<>();
                    for (Map targetMap : targetList) {
                        Motor motor = new Motor();
                        // The position string must equal a PositionType constant name exactly.
                        // Otherwise valueOf throws IllegalArgumentException and the whole config
                        // entry is skipped.
                        motor.setPosition(PositionType.valueOf(MapUtils.getString(targetMap, "position")));
                        motor.setIndex(MapUtils.getInteger(targetMap, "index"));
                        motorList.add(motor);
                    }
                    setting.setTargets(motorList);
                    settingList.add(setting);
                }
                Log.i(TAG, "setConfigFile: " + mConfig);
                configs.add(mConfig);
            } catch (Exception e) {
                Log.e(TAG, "Failed to set setConfigFile: ", e );
            }
        }
        // The first successfully parsed config goes to the left generator and the second to the
        // right. With fewer than two valid entries both generators keep their configs.
        if (configs.size() < 2) {
            Log.e(TAG, "setConfigFile: two configs needed, got " + configs.size());
            return;
        }
        leftFeedbackGenerator.setConfig(configs.get(0));
        rightFeedbackGenerator.setConfig(configs.get(1));
    }

    @ReactMethod
    public void getPosition(Promise promise) {
        try {
            // Resolves with whatever the player reports, unchanged.
            promise.resolve(musicPlayer.getPosition());
        } catch (Exception e) {
            Log.e(TAG, "getPosition: ", e);
            promise.reject(e);
        }
    }

    @ReactMethod
    public void setPosition(double position, Promise promise){
        try {
            // The position is passed through as given, with no range check here.
            musicPlayer.setPosition(position);
            promise.resolve(null);
        } catch (Exception e) {
            Log.e(TAG, "setPosition: ", e);
            promise.reject(e);
        }
    }

    @ReactMethod
    public void pause(Promise promise){
        try {
            // Pausing triggers the player's onPlayerPause callback path above, which calls
            // stopData on the manager.
            musicPlayer.pause();
            promise.resolve(null);
        } catch (Exception e) {
            Log.e(TAG, "pause: ", e);
            promise.reject(e);
        }
    }

    @ReactMethod
    public void resume(Promise promise){
        try {
            // Resume relies on the player still holding its track. A null player rejects through
            // the catch block.
            musicPlayer.resume();
            promise.resolve(null);
        } catch (Exception e) {
            Log.e(TAG, "resume: ", e);
            promise.reject(e);
        }
    }

}
