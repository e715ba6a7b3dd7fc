package com.evribex.player;

import java.util.Map;

/**
 * Reads the maps that ReadableArray.toArrayList() yields, where numbers arrive as Double.
 */
public class MapUtils {

    public static String getString(Map map, String key) {
        return (String) map.get(key);
    }

    public static float getFloat(Map map, String key) {
        // Any Number is accepted; a missing key throws a NullPointerException.
        return ((Number) map.get(key)).floatValue();
    }

    public static int getInteger(Map map, String key) {
        // intValue truncates, e.g. 2.7 gives 2.
        return ((Number) map.get(key)).intValue();
    }

    public static Object getObject(Map map, String key) {
        return map.get(key);
    }
}
