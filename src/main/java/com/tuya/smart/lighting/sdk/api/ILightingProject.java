/*
 * Operates on one project. It updates or deletes the project, reads its info, detail and area
 * levels, and reads area and validation configs, including one validation config by tag. It lists
 * areas and collection areas, the latter either from cache or not. Most calls answer through
 * callbacks, but three getters return cached data synchronously.
 */
package com.tuya.smart.lighting.sdk.api;

import com.tuya.smart.home.sdk.bean.SimpleAreaBean;
import com.tuya.smart.home.sdk.callback.ITuyaHomeResultCallback;
import com.tuya.smart.home.sdk.callback.ITuyaResultCallback;
import com.tuya.smart.lighting.sdk.area.bean.AreaListInProjectResponse;
import com.tuya.smart.lighting.sdk.bean.AreaBean;
import com.tuya.smart.lighting.sdk.bean.AreaConfig;
import com.tuya.smart.lighting.sdk.bean.ValidationConfig;
import com.tuya.smart.sdk.api.IResultCallback;
import java.util.HashMap;
import java.util.List;

public interface ILightingProject {
    /**
     * Latitude and longitude are passed as strings, not numbers.
     */
    void updateProjectInfo(String projectName, String latitude, String longitude, String geoName, IResultCallback callback);
    void delete(String name, IResultCallback callback);
    void getProjectInfo(ITuyaHomeResultCallback callback);
    void getProjectDetail(ITuyaHomeResultCallback callback);
    /**
     * The two flags choose whether devices and public areas are included in the response.
     */
    void getAreaLevels(boolean containDevice, boolean containPublicArea, ITuyaResultCallback<AreaListInProjectResponse> callback);
    void getAreaConfig(ITuyaResultCallback<List<AreaConfig>> callback);
    void getValidationConfig(ITuyaResultCallback<HashMap<String, ValidationConfig>> callback);
    void findValidationConfigByTag(String tag, ITuyaResultCallback<ValidationConfig> callback);
    /**
     * These three getters return cached data synchronously; their values depend on what earlier
     * callback calls have loaded.
     */
    List<SimpleAreaBean> getProjectTotalAreaCache();
    AreaListInProjectResponse getAreaListInProjectResponse();
    List<AreaBean> getAreaBeanList();
    void getAreaList(ITuyaResultCallback<List<AreaBean>> callback);
    /**
     * fromCache selects whether the list comes from the cache.
     */
    void getCollectionAreaList(boolean fromCache, ITuyaResultCallback<List<AreaBean>> callback);
}
