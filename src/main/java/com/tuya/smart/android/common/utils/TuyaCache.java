package com.tuya.smart.android.common.utils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Process-wide key/value store that EZ pairing reads the home of a pairing token from. No code here
 * asks for a pairing token, so nothing fills it yet and the read finds nothing.
 */
public class TuyaCache {
    private static final TuyaCache INSTANCE = new TuyaCache();
    private final Map<String, Object> values = new ConcurrentHashMap<>();

    public static TuyaCache getInstance() {
        return INSTANCE;
    }

    public Object getKey(String key) {
        // A null key gives null instead of throwing, since ConcurrentHashMap rejects null keys.
        return key == null ? null : values.get(key);
    }
}
