/*
 * Fans group pack change events out to registered ILightingGroupPackListeners, in registration
 * order, through one shared static instance. addListener ignores null and duplicates, and
 * removeListener ignores null and unregistered listeners. Each event method loops over the list
 * and calls the same method on each listener.
 */
package com.tuya.sdk.lighting_sdk;

import com.tuya.smart.lighting.sdk.api.ILightingGroupPackListener;
import com.tuya.smart.lighting.sdk.bean.GroupPackBean;

import java.util.ArrayList;
import java.util.List;

/**
 * 提供给设备组合用的一个中转类，也是设备组合通知类。
 *  任何设备组合的变化都会通过改类向外通知。
 *
 */
public final class GroupPackListenerDispatcher implements ILightingGroupPackListener {
    public static GroupPackListenerDispatcher INSTANCE = new GroupPackListenerDispatcher();

    public static GroupPackListenerDispatcher getInstance() {
        return INSTANCE;
    }

    public List<ILightingGroupPackListener> listeners = new ArrayList<>();

    public void addListener(ILightingGroupPackListener listener) {
        if (listener == null) {
            return;
        }

        // The duplicate check, which uses equals, keeps a listener from being called twice for one
        // event.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(ILightingGroupPackListener listener) {
        if (listener == null) {
            return;
        }
        if (listeners.contains(listener)) {
            listeners.remove(listener);
        }
    }

    @Override
    public void onGroupPackAdded(GroupPackBean groupPackBeanExt) {
        // Listeners must not register or unregister inside a callback: changing the ArrayList
        // while this for-each runs makes its iterator throw ConcurrentModificationException.
        for (ILightingGroupPackListener listener : listeners) {
            listener.onGroupPackAdded(groupPackBeanExt);

        }
    }

    @Override
    public void onGroupPackEdit(String groupPackId) {
        for (ILightingGroupPackListener listener : listeners) {
            listener.onGroupPackEdit(groupPackId);

        }
    }

    @Override
    public void onGroupPackDeleted(String groupPackId) {
        for (ILightingGroupPackListener listener : listeners) {
            listener.onGroupPackDeleted(groupPackId);

        }
    }

    @Override
    public void onGroupPackInfoChanged(String groupPackId, String name) {
        for (ILightingGroupPackListener listener : listeners) {
            listener.onGroupPackInfoChanged(groupPackId, name);
        }
    }

    /**
     * Drops every listener at once; events fired afterwards reach no one until addListener is
     * called again.
     */
    public void clearListeners() {
        listeners.clear();
    }
}
