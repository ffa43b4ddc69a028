/* Stand-in for React Native's runtime, which can't run here (its JavaScript engine is native): only the members that this project calls. */
package com.facebook.react.bridge;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/** A map as it crosses the bridge: numbers come back as doubles, like JavaScript numbers. */
public class JavaOnlyMap implements WritableMap {
    private final Map<String, Object> mBackingMap = new LinkedHashMap<>();

    private Object value(String name) {
        if (!mBackingMap.containsKey(name)) {
            throw new NoSuchKeyException(name);
        }
        return mBackingMap.get(name);
    }

    @Override
    public boolean hasKey(String name) {
        return mBackingMap.containsKey(name);
    }

    @Override
    public boolean isNull(String name) {
        return mBackingMap.get(name) == null;
    }

    @Override
    public boolean getBoolean(String name) {
        return (Boolean) value(name);
    }

    @Override
    public double getDouble(String name) {
        return ((Number) value(name)).doubleValue();
    }

    @Override
    public int getInt(String name) {
        return ((Number) value(name)).intValue();
    }

    @Override
    public String getString(String name) {
        return (String) value(name);
    }

    @Override
    public ReadableArray getArray(String name) {
        return (ReadableArray) value(name);
    }

    @Override
    public ReadableMap getMap(String name) {
        return (ReadableMap) value(name);
    }

    @Override
    public HashMap<String, Object> toHashMap() {
        HashMap<String, Object> map = new HashMap<>();
        for (Map.Entry<String, Object> entry : mBackingMap.entrySet()) {
            map.put(entry.getKey(), JavaOnlyArray.toJava(entry.getValue()));
        }
        return map;
    }

    @Override
    public void putNull(String key) {
        mBackingMap.put(key, null);
    }

    @Override
    public void putBoolean(String key, boolean value) {
        mBackingMap.put(key, value);
    }

    @Override
    public void putDouble(String key, double value) {
        mBackingMap.put(key, value);
    }

    @Override
    public void putInt(String key, int value) {
        mBackingMap.put(key, value);
    }

    @Override
    public void putString(String key, String value) {
        mBackingMap.put(key, value);
    }

    @Override
    public void putArray(String key, WritableArray value) {
        mBackingMap.put(key, value);
    }

    @Override
    public void putMap(String key, WritableMap value) {
        mBackingMap.put(key, value);
    }

    @Override
    public String toString() {
        return mBackingMap.toString();
    }
}
