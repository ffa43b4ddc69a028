/*
 * Looks up configs by home id. It returns the area config list, the validation config map and one
 * validation config by tag, and finds an area config by int id, or the parent or child config of
 * that id.
 */
package com.tuya.smart.lighting.sdk.api;

import com.tuya.smart.lighting.sdk.bean.AreaConfig;
import com.tuya.smart.lighting.sdk.bean.ValidationConfig;
import java.util.HashMap;
import java.util.List;

public interface ILightingProjectConfig {
    List<AreaConfig> getAreaConfig(long homeId);
    HashMap<String, ValidationConfig> getValidationConfig(long homeId);
    ValidationConfig findValidationConfigByTag(long homeId, String tag);
    /**
     * The area config id is an int, while area ids elsewhere in this package are long.
     */
    AreaConfig getAreaConfigById(long homeId, int areaId);
    AreaConfig getParentAreaConfig(long homeId, int areaId);
    AreaConfig getChildAreaConfig(long homeId, int areaId);
}
