// Stand-in for React Native's WritableNativeArray, on a plain Java list: toArrayList gives nested
// maps and arrays back as HashMap and ArrayList, as React Native does.
package com.facebook.react.bridge;

import java.util.ArrayList;
import java.util.List;

public class WritableNativeArray implements WritableArray {
    private final List<Object> values = new ArrayList<>();

    static Object toJava(Object value) {
        if (value instanceof ReadableMap) {
            return ((ReadableMap) value).toHashMap();
        }
        return value instanceof ReadableArray ? ((ReadableArray) value).toArrayList() : value;
    }

    @Override
    public ArrayList<Object> toArrayList() {
        ArrayList<Object> list = new ArrayList<>();
        values.forEach(value -> list.add(toJava(value)));
        return list;
    }

    @Override
    public void pushString(String value) {
        values.add(value);
    }

    @Override
    public void pushMap(ReadableMap value) {
        // Keeps a live reference; React Native consumes the pushed map instead.
        values.add(value);
    }

    @Override
    public String toString() {
        return toArrayList().toString();
    }
}
