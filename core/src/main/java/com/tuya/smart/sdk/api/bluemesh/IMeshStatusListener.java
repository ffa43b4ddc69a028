/*
 * Answers whether a mesh node is online, locally or in the cloud.
 */
package com.tuya.smart.sdk.api.bluemesh;

public interface IMeshStatusListener {
    boolean getMeshDeviceLocalStatus(String meshId, String nodeId);

    boolean getMeshDeviceCloudStatus(String meshId, String devId);
}
