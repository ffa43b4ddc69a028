/*
 * Wraps one SharedPreferences file, opened by name in private mode, behind typed getters and
 * putters. Each getter returns the stored value or the given default when the key is missing. Each
 * putter and remove starts its own edit and applies it, which updates memory at once and writes to
 * disk in the background, so separate puts are never batched. The two-argument constructor
 * delegates with multiProcess false.
 */
package com.tuya.smart.android.base.mmkv.manager;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

/**
 * A named key-value store of the BLE caches, kept in the app's SharedPreferences under that name.
 */
public class MMKVManager {
    private final SharedPreferences preferences;

    public MMKVManager(Context context, String name) {
        this(context, name, false);
    }

    public MMKVManager(Context context, String name, boolean multiProcess) {
        preferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public String getString(String key, String def) {
        return preferences.getString(key, def);
    }

    public void putString(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }

    public long getLong(String key, long def) {
        return preferences.getLong(key, def);
    }

    public void putLong(String key, long value) {
        preferences.edit().putLong(key, value).apply();
    }

    public int getInt(String key, int def) {
        return preferences.getInt(key, def);
    }

    public void putInt(String key, int value) {
        preferences.edit().putInt(key, value).apply();
    }

    public boolean getBoolean(String key, boolean def) {
        return preferences.getBoolean(key, def);
    }

    public void putBoolean(String key, boolean value) {
        preferences.edit().putBoolean(key, value).apply();
    }

    public Set<String> getStringSet(String key, Set<String> def) {
        Set<String> set = preferences.getStringSet(key, def);
        // Copies the set because SharedPreferences forbids changing the instance it returns; with
        // a missing key and a null default the result is null.
        return set == null ? null : new HashSet<>(set);
    }

    public void putStringSet(String key, Set<String> value) {
        preferences.edit().putStringSet(key, value).apply();
    }

    public void remove(String key) {
        preferences.edit().remove(key).apply();
    }
}
