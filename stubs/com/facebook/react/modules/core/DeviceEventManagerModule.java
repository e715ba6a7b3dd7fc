// Stand-in for React Native's DeviceEventManagerModule: only the event emitter that the modules
// call. The host side installs one on the ReactApplicationContext.
package com.facebook.react.modules.core;

public class DeviceEventManagerModule {
    /**
     * Unlike React Native's, does not extend JavaScriptModule.
     */
    public interface RCTDeviceEventEmitter {
        void emit(String eventName, Object data);
    }
}
