package com.tuya.sdk.bluetooth;

import com.tuya.sdk.sigmesh.group.TuyaSigMeshLocalGroup;

/**
 * A local group of a classic (Tuya) mesh, addressed like a SIG-mesh local group.
 */
public class BlueMeshLocalGroup extends TuyaSigMeshLocalGroup {

    public BlueMeshLocalGroup(String meshId, String name, String password) {
        super(name, meshId, password);
    }
}
