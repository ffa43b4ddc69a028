/*
 * Declares one callback that takes an area id.
 */
package com.tuya.smart.lighting.sdk.api;

public interface ITuyaLightingDataListener {
    void reFreshProjectMeshList(long areaId);
}
