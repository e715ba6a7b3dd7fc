/*
 * React Native calls createNativeModules with the application context, and each call builds fresh
 * AudioModule, BluetoothModule and MusicPlayerModule instances bound to that context, with none
 * cached here. The returned list is fixed-size, as Arrays.asList produces.
 */
package com.evribex.player;

import com.evribex.player.audio.AudioModule;
import com.evribex.player.bluetooth.BluetoothModule;
import com.evribex.player.music.MusicPlayerModule;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.Arrays;
import java.util.List;

/**
 * The start: hands the three native modules to React Native.
 */
public class PlayerPackage implements ReactPackage {
    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        return Arrays.asList(
                new AudioModule(reactContext),
                new BluetoothModule(reactContext),
                new MusicPlayerModule(reactContext));
    }
}
