/*
 * Keeps one SequenceCounter per string key in a single process-wide instance. Both methods lock on
 * the static LOCK, so reads and inserts on the map never interleave. increment creates a counter
 * for an unseen key and then calls reset on it, and getCount asks an existing counter for
 * nextSequence.
 */
package com.tuya.sdk.bluetooth;

import java.util.HashMap;

public class CounterManager {

    public static final Object LOCK = new Object();

    public HashMap<String, SequenceCounter> counters = new HashMap<>();

    public CounterManager() {
    }

    /**
     * The static field is built when this nested class is first used, which defers creation until
     * the first getInstance call.
     */
    public static class InstanceHolder {
        public static final CounterManager INSTANCE = new CounterManager();

        public static CounterManager getInstance() {
            return INSTANCE;
        }
    }

    public static CounterManager getInstance() {
        return InstanceHolder.getInstance();
    }

    // 获取计数，key 不存在时返回0
    public int getCount(String key) {
        synchronized (LOCK) {
            SequenceCounter counter = counters.get(key);
            if (null == counter) {
                return 0;
            }
            return counter.nextSequence();
        }
    }

    // key 不存在时先创建计数器
    public void increment(String key) {
        synchronized (LOCK) {
            SequenceCounter counter = counters.get(key);
            if (null == counter) {
                counter = new SequenceCounter();
                counters.put(key, counter);
            }
            counter.reset();
        }
    }

}
