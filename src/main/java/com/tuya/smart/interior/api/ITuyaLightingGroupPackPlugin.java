/*
 * A plugin contract that returns an ILightingGroupPackManager. For a project id, it builds either
 * an ILightingGroupPack from a group id string or an ILightingGroupPackDpsManager from a
 * GroupPackBean.
 */
package com.tuya.smart.interior.api;

import com.tuya.smart.lighting.sdk.api.ILightingGroupPack;
import com.tuya.smart.lighting.sdk.api.ILightingGroupPackDpsManager;
import com.tuya.smart.lighting.sdk.api.ILightingGroupPackManager;
import com.tuya.smart.lighting.sdk.bean.GroupPackBean;

public interface ITuyaLightingGroupPackPlugin {
    ILightingGroupPackManager getGroupPackManager();
    ILightingGroupPack newGroupPackInstance(long projectId, String groupId);
    ILightingGroupPackDpsManager newGroupPackDpsManager(long projectId, GroupPackBean bean);
}
