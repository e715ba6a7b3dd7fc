// Stand-in for React Native's ReactPackage (React Native's bridge can't run on a JVM): only the
// member that this library's start implements.
package com.facebook.react;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.List;

public interface ReactPackage {
    List<NativeModule> createNativeModules(ReactApplicationContext reactContext);
}
