/*
 * Keeps two per-key values in concurrent maps: a running counter that starts at 2 and a saved
 * value that starts at 0. A key not yet stored reads as these defaults, and reset puts both values
 * back, as BeaconConfigController does before sending a beacon key.
 */
package com.tuya.sdk.bluetooth;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class NumberCounter {

    public static NumberCounter getInstance() {
        return InstanceHolder.getInstance();
    }

    public final Map<String, Long> counts = new ConcurrentHashMap<>();
    public final Map<String, Long> savedValues = new ConcurrentHashMap<>();
    public static final int DEFAULT_COUNT = 2;
    public static final int MASK_24BIT = 0x00FF_FFFF;

    public NumberCounter() {
    }

    /**
     * 返回当前count值,并给计数器加1
     */
    public long nextValue(String key) {
        // Example: for an unseen key getCount gives 2, so 2 is returned and 3 is stored; the next
        // call returns 3.
        long value = getCount(key);
        counts.put(key, value + 1);
        return value;
    }

    /**
     * 返回上次保存的值
     */
    public long getSavedValue(String key) {
        Long value = savedValues.get(key);
        // An unseen key reads as 0.
        return value == null ? 0 : value;
    }

    public void setSavedValue(String key, long count) {
        long value = count;
        savedValues.put(key, value);
    }

    /**
     * Overwrites the counter, so the next nextValue call returns count.
     */
    public void setCount(String key, long count) {
        counts.put(key, count);
    }

    /**
     * 重置计数器和保存的值 (配网时)
     */
    public void reset(String key) {
        setCount(key, DEFAULT_COUNT);
        setSavedValue(key, 0);
    }

    public long getCount(String key) {
        Long value = counts.get(key);
        // An unseen key reads as DEFAULT_COUNT, 2, without being stored.
        return value == null ? DEFAULT_COUNT : value;
    }

    /**
     * Holder idiom: INSTANCE is created on the first getInstance call, and class initialization
     * makes that thread-safe.
     */
    public static class InstanceHolder {
        public static final NumberCounter INSTANCE = new NumberCounter();

        public static NumberCounter getInstance() {
            return INSTANCE;
        }
    }
}
