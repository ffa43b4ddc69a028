/*
 * Adding and removing both go through sendGroupCommand, which looks the device up among the mesh's
 * sub-devices, checks that the mesh is in the cache, and builds a group action addressed to the
 * device's node with this group's id. Removing a list fans out one removal per device and answers
 * once all have answered. Dps reach the group through BlueMeshDevice with the local id as the
 * address; querying members reports an error, and the listener methods keep nothing.
 */
package com.tuya.sdk.bluetooth;

import com.tuya.crypto.Manufacture;
import com.tuya.sdk.bluemesh.interior.TuyaCloudBlueMeshDevice;
import com.tuya.sdk.bluemesh.mesh.TuyaBlueMeshCache;
import com.tuya.sdk.tuyamesh.TuyaBlueMeshBean;
import com.tuya.sdk.tuyamesh.blemesh.action.GroupAction;
import com.tuya.sdk.tuyamesh.blemesh.builder.GroupBuilder;
import com.tuya.smart.android.blemesh.api.ITuyaBlueMeshGroup;
import com.tuya.smart.android.blemesh.callback.ILocalQueryGroupDevCallback;
import com.tuya.smart.sdk.api.IGroupListener;
import com.tuya.smart.sdk.api.IResultCallback;
import com.tuya.smart.sdk.bean.DeviceBean;
import com.tuya.smart.sdk.enums.TYDevicePublishModeEnum;

import java.util.List;

/**
 * A local group (its local id, hex) of a classic (Tuya) mesh. Devices join and leave it by a group
 * command to their node, and dps go to its address as one command, both through the connected
 * classic mesh (its session with a node).
 */
public class BlueMeshLocalGroup implements ITuyaBlueMeshGroup {

    /**
     * mLocalId is the group's address in hex, and mCategory picks the dp parser for publishDps.
     */
    private final String mMeshId;
    private final String mLocalId;
    private final String mCategory;

    public BlueMeshLocalGroup(String meshId, String localId, String category) {
        this.mMeshId = meshId;
        this.mLocalId = localId;
        this.mCategory = category;
    }

    @Override
    public void addDevice(String devId, IResultCallback callback) {
        sendGroupCommand(devId, true, callback);
    }

    @Override
    public void removeDevice(String devId, IResultCallback callback) {
        sendGroupCommand(devId, false, callback);
    }

    @Override
    public void removeAllDevice(List<DeviceBean> deviceBeans, final IResultCallback callback) {
        // The result is given when every removal has answered: the first error if any failed,
        // else success.
        final int[] pending = {deviceBeans.size()};
        final String[] error = new String[2];
        for (DeviceBean deviceBean : deviceBeans) {
            removeDevice(deviceBean.getDevId(), new IResultCallback() {
                @Override
                public void onError(String code, String msg) {
                    // Only the first error is kept; later ones still count down.
                    if (error[0] == null) {
                        error[0] = code;
                        error[1] = msg;
                    }
                    answered();
                }

                @Override
                public void onSuccess() {
                    answered();
                }

                private void answered() {
                    // If each removal answers once, the count reaches 0 exactly once: with three
                    // devices the third answer reports, and a null callback reports nothing.
                    if (--pending[0] != 0 || callback == null) {
                        return;
                    }
                    if (error[0] != null) {
                        callback.onError(error[0], error[1]);
                    } else {
                        callback.onSuccess();
                    }
                }
            });
        }
        // With no devices the loop sends nothing and no answer would come, so success is reported
        // here.
        if (deviceBeans.isEmpty() && callback != null) {
            callback.onSuccess();
        }
    }

    private void sendGroupCommand(String devId, boolean add, final IResultCallback callback) {
        DeviceBean deviceBean = new TuyaCloudBlueMeshDevice(mMeshId).getMeshSubDevBean(devId);
        TuyaBlueMeshBean mesh = TuyaBlueMeshCache.getInstance().getTuyaBlueMesh(mMeshId);
        // The device is checked first: when both are missing the error is 11002, device is remove.
        if (deviceBean == null || mesh == null) {
            if (callback != null) {
                callback.onError(deviceBean == null ? "11002" : "13006", deviceBean == null ? "device is remove" : "mesh_off_line");
            }
            return;
        }
        // Both ids are parsed as hex, so node id 1a becomes address 26; a non-hex id throws
        // NumberFormatException.
        GroupAction action = new GroupBuilder()
                .setMacAddress(mesh.getMacAdress())
                .setSessionKey(mesh.getSessionKey())
                .setVendorId(Manufacture.getDefault().getVendorId())
                .setMeshAddress(Integer.parseInt(deviceBean.getNodeId(), 16))
                .setGroupId(Integer.parseInt(mLocalId, 16))
                .build();
        if (add) {
            action.addGroup(BlueMeshDevice.toAction(callback));
        } else {
            action.deleteGroup(BlueMeshDevice.toAction(callback));
        }
    }

    /** The classic mesh has no command that asks a group's members. */
    @Override
    public void queryDeviceInGroupByLocal(ILocalQueryGroupDevCallback callback) {
        if (callback != null) {
            callback.onError("11005", "not support queryDeviceInGroupByLocal");
        }
    }

    @Override
    public void publishDps(String dps, IResultCallback callback) {
        // The group's local id takes the place of a node id, so the dps go to the group's address.
        new BlueMeshDevice(mMeshId).localMulticastDps(mLocalId, mCategory, dps, callback);
    }

    @Override
    public void publishDps(String dps, TYDevicePublishModeEnum mode, IResultCallback callback) {
        // The publish mode is ignored, and ZigBee publishing below takes the same path.
        publishDps(dps, callback);
    }

    @Override
    public void publishZigBeeGroupDpsByLocal(String dps, IResultCallback callback) {
        publishDps(dps, callback);
    }

    /**
     * No listener is kept, so registering, unregistering and destroying do nothing.
     */
    @Override
    public void registerGroupListener(IGroupListener listener) {
    }

    @Override
    public void unRegisterGroupListener() {
    }

    @Override
    public void onDestroy() {
    }
}
