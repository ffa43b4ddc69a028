/*
 * Acts as a ValueStore that forwards each long value written to it to every registered ValueStore.
 * Boolean writes are dropped. The listener list is copy-on-write, so listeners can be added or
 * removed while putLong is looping without disturbing that loop.
 */
package com.tuya.sdk.lighting_sdk;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * <p>
 * 监听数据改变监听，将数值转发给已注册的监听者
 * </p>
 */
public class EventDispatcher implements ValueStore {
    public static EventDispatcher instance;

    public final CopyOnWriteArrayList<ValueStore> listeners = new CopyOnWriteArrayList<>();

    /**
     * Both checks run under the same class lock, so the inner synchronized block re-enters a lock
     * that is already held.
     */
    public static EventDispatcher getInstance() {
        synchronized (EventDispatcher.class) {
            if (instance == null) {
                synchronized (EventDispatcher.class) {
                    instance = new EventDispatcher();
                }
            }
        }
        return instance;
    }

    /**
     * Duplicates are skipped by equals, so a listener registered twice still gets one call per
     * value.
     */
    public void addListener(ValueStore listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(ValueStore listener) {
        if (listener == null) {
            return;
        }
        listeners.remove(listener);
    }

    public void clearListeners(){
        listeners.clear();
    }

    @Override
    public void putBoolean(String key, boolean value) {
        // Boolean 变量暂不做转发
    }

    @Override
    public void putLong(String key, long value) {
        // The loop iterates a snapshot of the list: a listener added during the loop is not called
        // for this value.
        for (ValueStore listener : listeners) {
            listener.putLong(key, value);
        }
    }
}
