/*
 * Write-only key-value interface taking boolean and long values under string keys.
 */
package com.tuya.sdk.lighting_sdk;

public interface ValueStore {
    void putBoolean(String key, boolean value);

    void putLong(String key, long value);
}
