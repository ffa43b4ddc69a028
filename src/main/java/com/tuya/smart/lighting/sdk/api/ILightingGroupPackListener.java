/*
 * Declares callbacks for a group pack being added, with its GroupPackBean, or being edited,
 * deleted or renamed, identified by its string id. The rename callback also carries the new name.
 */
package com.tuya.smart.lighting.sdk.api;

import com.tuya.smart.lighting.sdk.bean.GroupPackBean;

public interface ILightingGroupPackListener {
    void onGroupPackAdded(GroupPackBean groupPackBeanExt);
    void onGroupPackEdit(String groupPackId);
    void onGroupPackDeleted(String groupPackId);
    void onGroupPackInfoChanged(String groupPackId, String name);
}
