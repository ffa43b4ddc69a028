package com.tuya.sdk.bluetooth;

import com.tuya.sdk.bluemesh.interior.TuyaCloudBlueMeshDevice;
import com.tuya.smart.android.blemesh.api.ITuyaBlueMeshDevice;

/**
 * The devices of one classic (Tuya) mesh, as the cloud lists them.
 */
public class BlueMeshDevice extends TuyaCloudBlueMeshDevice implements ITuyaBlueMeshDevice {

    public BlueMeshDevice(String meshId) {
        super(meshId);
    }
}
