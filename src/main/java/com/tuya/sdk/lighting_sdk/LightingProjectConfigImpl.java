/*
 * Reads a home's area and validation settings from the shared ConfigCache and moves through the
 * area hierarchy. The area list is treated as ordered by level, so an area's parent is the entry
 * just before it and its child is the entry just after it. For a list [A, B, C], B's parent is A,
 * B's child is C, and C has no child.
 */
package com.tuya.sdk.lighting_sdk;

import com.tuya.smart.lighting.sdk.api.ILightingProjectConfig;
import com.tuya.smart.lighting.sdk.bean.AreaConfig;
import com.tuya.smart.lighting.sdk.bean.ValidationConfig;

import java.util.HashMap;
import java.util.List;

public class LightingProjectConfigImpl implements ILightingProjectConfig {

    public List<AreaConfig> getAreaConfig(long homeId) {
        return ConfigCache.getInstance().getAreaConfig(homeId);
    }

    public HashMap<String, ValidationConfig> getValidationConfig(long homeId) {
        return ConfigCache.getInstance().getValidationConfig(homeId);
    }

    public ValidationConfig findValidationConfigByTag(long homeId, String tag) {
        HashMap<String, ValidationConfig> configList = getValidationConfig(homeId);
        // Returns null both when the home has no validation settings and when the tag is absent.
        if (configList == null || configList.isEmpty()) {
            return null;
        }
        return configList.get(tag);
    }

    public AreaConfig getAreaConfigById(long homeId, int areaId) {
        List<AreaConfig> areaList = getAreaConfig(homeId);
        if (areaList != null && areaList.size() > 0) {
            for (AreaConfig bean : areaList) {
                // Linear search returning the first area with a matching id, or null when none
                // matches or the list is empty.
                if (bean.getId() == areaId) {
                    return bean;
                }
            }
        }
        return null;
    }

    @Override
    public AreaConfig getParentAreaConfig(long homeId, int areaId) {
        AreaConfig areaConfig = getAreaConfigById(homeId, areaId);
        if (areaConfig != null) {
            int index = getAreaConfig(homeId).indexOf(areaConfig);
            // Index 0 is the top level, which has no parent.
            if (index <= 0) {
                return null;
            } else {
                return getAreaConfig(homeId).get(index - 1);
            }
        }
        return null;
    }

    @Override
    public AreaConfig getChildAreaConfig(long homeId, int areaId) {
        AreaConfig areaConfig = getAreaConfigById(homeId, areaId);
        if (areaConfig != null) {
            int index = getAreaConfig(homeId).indexOf(areaConfig);
            // 最后一级没有子级
            if (index >= getAreaConfig(homeId).size() - 1 || index < 0) {
                return null;
            } else {
                return getAreaConfig(homeId).get(index + 1);
            }
        }
        return null;
    }
}
