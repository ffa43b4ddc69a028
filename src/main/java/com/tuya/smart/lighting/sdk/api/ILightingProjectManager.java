/*
 * Lists and creates projects, the latter with a name and location strings, deletes a project by
 * gid and name, and fetches a project's area config list. Each call answers through a callback.
 */
package com.tuya.smart.lighting.sdk.api;

import com.tuya.smart.home.sdk.callback.ITuyaGetHomeListCallback;
import com.tuya.smart.home.sdk.callback.ITuyaHomeResultCallback;
import com.tuya.smart.home.sdk.callback.ITuyaResultCallback;
import com.tuya.smart.lighting.sdk.bean.AreaConfig;
import com.tuya.smart.sdk.api.IResultCallback;
import java.util.List;

public interface ILightingProjectManager {
    void getProjectList(ITuyaGetHomeListCallback callback);
    void createProject(String name, String latitude, String longitude, String geoName, ITuyaHomeResultCallback callback);
    /**
     * Unlike ILightingProject.delete, this form also takes the gid, so it works without a project
     * instance.
     */
    void delete(long gid, String name, IResultCallback callback);
    void getProjectConfig(long gid, ITuyaResultCallback<List<AreaConfig>> callback);
}
