/*
 * Null-safe checks for strings that are empty or only whitespace.
 */
package com.tuya.sdk.blelib.utils;

public class StringUtils {
    public static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }

    public static boolean isNotBlank(String s) {
        return !isBlank(s);
    }
}
