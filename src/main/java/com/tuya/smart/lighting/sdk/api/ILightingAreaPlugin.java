/*
 * Creates an area instance for a project id and area id, and exposes the area manager and the area
 * observer manager.
 */
package com.tuya.smart.lighting.sdk.api;

public interface ILightingAreaPlugin {
    ILightingArea newAreaInstance(long projectId, long areaId);
    ILightingAreaManager getAreaManager();
    ILightingAreaObserverManager getAreaObserverManager();
}
