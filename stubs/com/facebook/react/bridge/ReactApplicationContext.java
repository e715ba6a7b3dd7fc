// Stand-in for React Native's ReactApplicationContext. The JavaScript side isn't here, so the host
// side installs the device event emitter that getJSModule returns, and resumes the current activity.
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;

import com.facebook.react.modules.core.DeviceEventManagerModule;

public class ReactApplicationContext extends ContextWrapper {
    private Activity currentActivity;
    private DeviceEventManagerModule.RCTDeviceEventEmitter eventEmitter;

    public ReactApplicationContext(Context context) {
        super(context);
    }

    public void onHostResume(Activity activity) {
        currentActivity = activity;
    }

    public Activity getCurrentActivity() {
        return currentActivity;
    }

    public void setEventEmitter(DeviceEventManagerModule.RCTDeviceEventEmitter eventEmitter) {
        this.eventEmitter = eventEmitter;
    }

    public <T> T getJSModule(Class<T> jsInterface) {
        // Returns the set emitter, not React Native's JavaScript module proxy.
        return jsInterface.cast(eventEmitter);
    }
}
