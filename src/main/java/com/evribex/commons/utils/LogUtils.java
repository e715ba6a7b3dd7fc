package com.evribex.commons.utils;

public class LogUtils {
    /**
     * Android log tags are limited to 23 characters.
     */
    private static final int MAX_LOG_TAG_LENGTH = 23;

    public static String makeLogTag(Class<?> cls) {
        String tag = cls.getSimpleName();
        // Longer names are cut, e.g. a 30-character name keeps its first 23.
        return tag.length() > MAX_LOG_TAG_LENGTH ? tag.substring(0, MAX_LOG_TAG_LENGTH) : tag;
    }
}
