// Stand-in for React Native's ReadableMap: a map that JavaScript hands in.
package com.facebook.react.bridge;

import java.util.HashMap;

public interface ReadableMap {
    ReadableArray getArray(String name);

    String getString(String name);

    HashMap<String, Object> toHashMap();
}
