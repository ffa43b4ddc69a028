/*
 * Drives a SIG-mesh group by looking up its GroupBean through the device plugin on every call, so
 * a group that has been removed from the data store ends in error 11002 rather than a stale
 * action. Membership changes and local queries go to a local group built from the bean's local id,
 * mesh id and category. Dps go to a SigMeshDevice for the bean's mesh, addressed to the local id,
 * and group listeners go to a cloud group instance from the plugin. No state is kept besides the
 * group id.
 */
package com.tuya.sdk.bluetooth;

import com.tuya.sdk.core.PluginManager;
import com.tuya.sdk.sigmesh.group.TuyaSigMeshLocalGroup;
import com.tuya.smart.android.blemesh.api.ITuyaBlueMeshDevice;
import com.tuya.smart.android.blemesh.api.ITuyaBlueMeshGroup;
import com.tuya.smart.android.blemesh.callback.ILocalQueryGroupDevCallback;
import com.tuya.smart.interior.api.ITuyaDevicePlugin;
import com.tuya.smart.sdk.api.IGroupListener;
import com.tuya.smart.sdk.api.IResultCallback;
import com.tuya.smart.sdk.api.ITuyaGroup;
import com.tuya.smart.sdk.bean.DeviceBean;
import com.tuya.smart.sdk.bean.GroupBean;
import com.tuya.smart.sdk.enums.TYDevicePublishModeEnum;

import java.util.List;

/**
 * A cloud group of SIG-mesh devices. Its members subscribe to its local id, so dps go out as one
 * mesh message to that address; joining and leaving are model subscriptions on each device.
 */
public class SigMeshGroup implements ITuyaBlueMeshGroup {

    /**
     * Key into the plugin's data store; the group's bean, and with it the local id and mesh, is
     * fetched again on each call.
     */
    protected final long mGroupId;

    public SigMeshGroup(long groupId) {
        this.mGroupId = groupId;
    }

    /**
     * Null when no device plugin is registered or the store holds no group with this id; callers
     * treat both cases as a removed group.
     */
    protected GroupBean getGroupBean() {
        ITuyaDevicePlugin plugin = PluginManager.service(ITuyaDevicePlugin.class);
        return plugin == null ? null : plugin.getDataInstance().getGroupBean(mGroupId);
    }

    /**
     * Asks the plugin for a new cloud group instance on every call; null when no plugin is
     * registered.
     */
    private ITuyaGroup cloudGroup() {
        ITuyaDevicePlugin plugin = PluginManager.service(ITuyaDevicePlugin.class);
        return plugin == null ? null : plugin.newGroupInstance(mGroupId);
    }

    /**
     * Reports the missing group to the callback itself, so a null return only tells the caller to
     * stop.
     */
    private ITuyaBlueMeshGroup localGroup(IResultCallback callback) {
        GroupBean group = getGroupBean();
        if (group == null) {
            if (callback != null) {
                callback.onError("11002", "group is remove");
            }
            return null;
        }
        return newLocalGroup(group);
    }

    /** The local group of the mesh that holds the group's devices. */
    protected ITuyaBlueMeshGroup newLocalGroup(GroupBean group) {
        return new TuyaSigMeshLocalGroup(group.getLocalId(), group.getMeshId(), group.getCategory());
    }

    /** The devices of the group's mesh, through which dps go to its local address. */
    protected ITuyaBlueMeshDevice newMeshDevice(String meshId) {
        return new SigMeshDevice(meshId);
    }

    @Override
    public void addDevice(String devId, IResultCallback callback) {
        ITuyaBlueMeshGroup group = localGroup(callback);
        if (group != null) {
            group.addDevice(devId, callback);
        }
    }

    @Override
    public void removeDevice(String devId, IResultCallback callback) {
        ITuyaBlueMeshGroup group = localGroup(callback);
        if (group != null) {
            group.removeDevice(devId, callback);
        }
    }

    @Override
    public void removeAllDevice(List<DeviceBean> deviceBeans, IResultCallback callback) {
        ITuyaBlueMeshGroup group = localGroup(callback);
        if (group != null) {
            group.removeAllDevice(deviceBeans, callback);
        }
    }

    /**
     * Checks the bean inline because this callback is not an IResultCallback, so it can't go
     * through localGroup.
     */
    @Override
    public void queryDeviceInGroupByLocal(ILocalQueryGroupDevCallback callback) {
        GroupBean group = getGroupBean();
        if (group != null) {
            newLocalGroup(group).queryDeviceInGroupByLocal(callback);
        } else if (callback != null) {
            callback.onError("11002", "group is remove");
        }
    }

    @Override
    public void publishDps(String dps, IResultCallback callback) {
        GroupBean group = getGroupBean();
        if (group == null) {
            if (callback != null) {
                callback.onError("11002", "group is remove");
            }
            return;
        }
        // The group's category is passed as the pcc, which picks the dp parser that turns the dps
        // into mesh messages.
        newMeshDevice(group.getMeshId()).localMulticastDps(group.getLocalId(), group.getCategory(), dps, callback);
    }

    /**
     * The publish mode is not read: every publish goes out as the same local multicast.
     */
    @Override
    public void publishDps(String dps, TYDevicePublishModeEnum mode, IResultCallback callback) {
        publishDps(dps, callback);
    }

    @Override
    public void publishZigBeeGroupDpsByLocal(String dps, IResultCallback callback) {
        publishDps(dps, callback);
    }

    @Override
    public void registerGroupListener(IGroupListener listener) {
        ITuyaGroup group = cloudGroup();
        if (group != null) {
            group.registerGroupListener(listener);
        }
    }

    @Override
    public void unRegisterGroupListener() {
        ITuyaGroup group = cloudGroup();
        if (group != null) {
            group.unRegisterGroupListener();
        }
    }

    /**
     * Nothing is held between calls, so there is nothing to release.
     */
    @Override
    public void onDestroy() {
    }
}
