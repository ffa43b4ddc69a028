package com.tuya.smart.android.base.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.tuya.smart.sdk.TuyaSdk;

import java.util.HashSet;
import java.util.Set;

/**
 * The SDK's own settings, kept in the app's shared preferences.
 */
public class PreferencesUtil {
    private static final String NAME = "tuya_sdk_preferences";

    private static SharedPreferences prefs() {
        return TuyaSdk.getApplication().getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    public static void set(String key, String value) {
        prefs().edit().putString(key, value).apply();
    }

    public static void set(String key, boolean value) {
        prefs().edit().putBoolean(key, value).apply();
    }

    public static void set(String key, long value) {
        prefs().edit().putLong(key, value).apply();
    }

    public static void set(String key, Set<String> value) {
        prefs().edit().putStringSet(key, value).apply();
    }

    public static String getString(String key) {
        return prefs().getString(key, null);
    }

    public static boolean getBoolean(String key, boolean defValue) {
        return prefs().getBoolean(key, defValue);
    }

    public static long getLong(String key) {
        return prefs().getLong(key, 0L);
    }

    public static HashSet<String> getStringSet(String key) {
        return new HashSet<>(prefs().getStringSet(key, new HashSet<String>()));
    }
}
