package com.tuya.sdk.bluetooth;

import com.tuya.smart.android.blemesh.api.ITuyaBlueMeshDevice;
import com.tuya.smart.android.blemesh.api.ITuyaBlueMeshGroup;
import com.tuya.smart.sdk.bean.GroupBean;

/**
 * A cloud group of classic (Tuya) mesh devices: its members join its local group of the classic
 * mesh, and dps go to that group's address through the connected classic mesh.
 */
public class BlueMeshGroup extends SigMeshGroup {

    public BlueMeshGroup(long groupId) {
        super(groupId);
    }

    @Override
    protected ITuyaBlueMeshGroup newLocalGroup(GroupBean group) {
        // The category is passed along so that publishDps can pick the category's parser.
        return new BlueMeshLocalGroup(group.getMeshId(), group.getLocalId(), group.getCategory());
    }

    @Override
    protected ITuyaBlueMeshDevice newMeshDevice(String meshId) {
        // This is a classic mesh device, so dps sent through it go over the classic mesh.
        return new BlueMeshDevice(meshId);
    }
}
