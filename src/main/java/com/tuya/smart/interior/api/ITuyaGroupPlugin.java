package com.tuya.smart.interior.api;

import com.tuya.smart.home.sdk.api.ITuyaGroupModel;
import com.tuya.smart.interior.device.ITuyaGroupCache;
import com.tuya.smart.sdk.api.area.ITuyaAreaModule;

/**
 * The group plugin: group cloud model, group cache and the area dp channel.
 */
public interface ITuyaGroupPlugin {
    ITuyaGroupModel newGroupModelInstance();

    /**
     * Holds groups added through addGroup; this is separate from the cloud group model.
     */
    ITuyaGroupCache getGroupCacheInstance();

    ITuyaAreaModule newAreaModuleInstance();
}
