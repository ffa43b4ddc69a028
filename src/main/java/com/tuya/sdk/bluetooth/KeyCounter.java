/*
 * Keeps one SequenceCounter per string key in a single shared instance. increment creates a key's
 * counter on first use and calls reset on it. getCount returns 0 for an unknown key and otherwise
 * the counter's nextSequence. Both methods hold the static LOCK, so access to the map is
 * serialized.
 */
package com.tuya.sdk.bluetooth;

import java.util.HashMap;

public class KeyCounter {

    public static final Object LOCK = new Object();

    public HashMap<String, SequenceCounter> counters = new HashMap<>();

    public KeyCounter() {
    }

    public static KeyCounter getInstance() {
        return Holder.getInstance();
    }

    public int getCount(String key) {
        int count;
        synchronized (LOCK) {
            SequenceCounter counter = this.counters.get(key);
            count = counter == null ? 0 : counter.nextSequence();
        }
        return count;
    }

    public void increment(String key) {
        synchronized (LOCK) {
            SequenceCounter counter = this.counters.get(key);
            if (counter == null) {
                counter = new SequenceCounter();
                this.counters.put(key, counter);
            }
            counter.reset();
        }
    }

    public static class Holder {

        /**
         * Created when Holder is first initialized, at the first getInstance call or other first
         * use of Holder.
         */
        public static final KeyCounter INSTANCE = new KeyCounter();

        public static KeyCounter getInstance() {
            return INSTANCE;
        }
    }
}
