package com.tuya.sdk.bluetooth;

import com.tuya.sdk.core.PluginManager;
import com.tuya.sdk.sigmesh.group.TuyaSigMeshLocalGroup;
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
import java.util.Map;

/**
 * A cloud group of SIG-mesh devices. Its members subscribe to its local id, so dps go out as one
 * mesh message to that address; joining and leaving are model subscriptions on each device.
 */
public class SigMeshGroup implements ITuyaBlueMeshGroup {

    protected final long mGroupId;

    public SigMeshGroup(long groupId) {
        this.mGroupId = groupId;
    }

    protected GroupBean getGroupBean() {
        ITuyaDevicePlugin plugin = PluginManager.service(ITuyaDevicePlugin.class);
        return plugin == null ? null : plugin.getDataInstance().getGroupBean(mGroupId);
    }

    private ITuyaGroup cloudGroup() {
        ITuyaDevicePlugin plugin = PluginManager.service(ITuyaDevicePlugin.class);
        return plugin == null ? null : plugin.newGroupInstance(mGroupId);
    }

    private TuyaSigMeshLocalGroup localGroup(IResultCallback callback) {
        GroupBean group = getGroupBean();
        if (group == null) {
            if (callback != null) {
                callback.onError("11002", "group is remove");
            }
            return null;
        }
        return new TuyaSigMeshLocalGroup(group.getLocalId(), group.getMeshId(), group.getCategory());
    }

    @Override
    public void addDevice(String devId, IResultCallback callback) {
        TuyaSigMeshLocalGroup group = localGroup(callback);
        if (group != null) {
            group.addDevice(devId, callback);
        }
    }

    @Override
    public void removeDevice(String devId, IResultCallback callback) {
        TuyaSigMeshLocalGroup group = localGroup(callback);
        if (group != null) {
            group.removeDevice(devId, callback);
        }
    }

    @Override
    public void removeAllDevice(List<DeviceBean> deviceBeans, IResultCallback callback) {
        TuyaSigMeshLocalGroup group = localGroup(callback);
        if (group != null) {
            group.removeAllDevice(deviceBeans, callback);
        }
    }

    @Override
    public void queryDeviceInGroupByLocal(ILocalQueryGroupDevCallback callback) {
        GroupBean group = getGroupBean();
        if (group != null) {
            new TuyaSigMeshLocalGroup(group.getLocalId(), group.getMeshId(), group.getCategory()).queryDeviceInGroupByLocal(callback);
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
        new SigMeshDevice(group.getMeshId()).localMulticastDps(group.getLocalId(), group.getCategory(), dps, callback);
    }

    @Override
    public void publishDps(String dps, TYDevicePublishModeEnum mode, IResultCallback callback) {
        publishDps(dps, callback);
    }

    @Override
    public void publishDpCodes(Map<String, Object> dpCodes, IResultCallback callback) {
        if (callback != null) {
            callback.onError("11005", "not support publishDpCodes");
        }
    }

    @Override
    public void publishZigBeeGroupDpsByLocal(String dps, IResultCallback callback) {
        publishDps(dps, callback);
    }

    @Override
    public void queryGroupStatus(IResultCallback callback) {
        if (callback != null) {
            callback.onError("11005", "not support queryGroupStatus");
        }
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

    @Override
    public void renameGroup(String name, IResultCallback callback) {
        if (callback != null) {
            callback.onError("11005", "not support renameGroup");
        }
    }

    @Override
    public void dismissGroup(IResultCallback callback) {
        if (callback != null) {
            callback.onError("11005", "not support dismissGroup");
        }
    }

    @Override
    public void updateDeviceList(List<String> devIds, IResultCallback callback) {
        if (callback != null) {
            callback.onError("11005", "not support updateDeviceList");
        }
    }

    @Override
    public void onDestroy() {
    }
}
