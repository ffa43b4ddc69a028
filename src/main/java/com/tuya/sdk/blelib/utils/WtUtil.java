/*
 * Formats with Locale.US so numbers read the same on any device language.
 */
package com.tuya.sdk.blelib.utils;

import java.util.Locale;

public class WtUtil {
    public static String format(String format, Object... args) {
        return String.format(Locale.US, format, args);
    }
}
