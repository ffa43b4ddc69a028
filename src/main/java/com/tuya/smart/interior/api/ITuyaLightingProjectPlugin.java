/*
 * A plugin contract that builds an ILightingProject for a long project id and returns an
 * ILightingProjectManager and an ILightingProjectConfig.
 */
package com.tuya.smart.interior.api;

import com.tuya.smart.lighting.sdk.api.ILightingProject;
import com.tuya.smart.lighting.sdk.api.ILightingProjectConfig;
import com.tuya.smart.lighting.sdk.api.ILightingProjectManager;

public interface ITuyaLightingProjectPlugin {
    ILightingProject newProjectInstance(long projectId);
    ILightingProjectManager getProjectManager();
    ILightingProjectConfig getProjectConfig();
}
