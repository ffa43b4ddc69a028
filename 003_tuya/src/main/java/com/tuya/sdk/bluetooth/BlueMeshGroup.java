package com.tuya.sdk.bluetooth;

/**
 * A cloud group of classic (Tuya) mesh devices. Local control of the classic mesh is not built
 * (its protocol values are missing), so the group works as the SIG-mesh group does where the cloud
 * group holds the data.
 */
public class BlueMeshGroup extends SigMeshGroup {

    public BlueMeshGroup(long groupId) {
        super(groupId);
    }
}
