/*
 * Keeps an eagerly created singleton that holds group-join listeners and hands mesh device
 * filtering to an AreaBusiness client. Each listener is registered once, in order, and
 * fireDevGroupJoin calls them in that order with the mesh id and device ids.
 */
package com.tuya.sdk.lighting_sdk;

import com.tuya.smart.android.network.Business;
import com.tuya.smart.lighting.sdk.api.IDeviceGroupJoinListener;
import com.tuya.smart.lighting.sdk.api.IGroupManager;

import java.util.ArrayList;
import java.util.List;

public class GroupManager implements IGroupManager {

    /**
     * Created when the class loads, so getInstance needs no lock.
     */
    public static final GroupManager instance = new GroupManager();

    public static GroupManager getInstance() {
        return instance;
    }

    public final AreaBusiness meshManager;

    public GroupManager() {
        meshManager = new AreaBusiness();
    }

    public final List<IDeviceGroupJoinListener> groupJoinListeners = new ArrayList<>();

    @Override
    public void registerGroupJoinListener(IDeviceGroupJoinListener listener) {
        if (listener == null)
            return;
        // contains uses equals, so a listener already present is not added a second time and fires
        // once per event.
        if (!groupJoinListeners.contains(listener))
            groupJoinListeners.add(listener);
    }

    @Override
    public void unRegisterGroupJoinListener(IDeviceGroupJoinListener listener) {
        if (listener == null)
            return;
        groupJoinListeners.remove(listener);
    }

    @Override
    public void removeAllGroupJoinListener() {
        groupJoinListeners.clear();
    }

    @Override
    public void fireDevGroupJoin(long meshId, String[] devId) {
        // Iterates the live list, so a listener that registers or unregisters during
        // onJoinGroupSuccess can make the loop throw ConcurrentModificationException.
        if (groupJoinListeners.size() > 0) {
            for (IDeviceGroupJoinListener listener : groupJoinListeners) {
                listener.onJoinGroupSuccess(meshId, devId);
            }
        }
    }

    @Override
    public void filterMeshDevices(long homeId, long meshId, List<String> devIds, Business.ResultListener listener) {
        // The raw listener receives the result directly; nothing is cached or converted here.
        meshManager.getMeshFilterGroups(homeId, meshId, devIds, listener);
    }
}
