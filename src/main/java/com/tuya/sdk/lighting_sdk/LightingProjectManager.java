/*
 * Process-wide entry point for project-level operations. Listing and creation go straight to the
 * home plugin's home manager. Delete and config lookup build a throwaway LightingProject for the
 * given id and delegate to it, so each such call also starts an area-config load and creates a new
 * home instance.
 */
package com.tuya.sdk.lighting_sdk;

import com.tuya.sdk.core.PluginManager;
import com.tuya.smart.home.sdk.callback.ITuyaGetHomeListCallback;
import com.tuya.smart.home.sdk.callback.ITuyaHomeResultCallback;
import com.tuya.smart.home.sdk.callback.ITuyaResultCallback;
import com.tuya.smart.interior.api.ITuyaHomePlugin;
import com.tuya.smart.interior.api.ITuyaUserPlugin;
import com.tuya.smart.lighting.sdk.api.ILightingProjectManager;
import com.tuya.smart.lighting.sdk.bean.AreaConfig;
import com.tuya.smart.sdk.api.IResultCallback;

import java.util.List;

/**
 * <p>
 * 灯控工程相关管理对象
 * </p>
 */
public class LightingProjectManager implements ILightingProjectManager {
    public static LightingProjectManager instance;
    public final ITuyaHomePlugin homePlugin;
    public final ITuyaUserPlugin userPlugin;

    /**
     * Lazy creation under the class lock; the plugin services are looked up once, in the
     * constructor.
     */
    public static synchronized LightingProjectManager getInstance() {
        if (instance == null) {
            instance = new LightingProjectManager();
        }
        return instance;
    }

    public LightingProjectManager() {
        homePlugin = PluginManager.service(ITuyaHomePlugin.class);
        userPlugin = PluginManager.service(ITuyaUserPlugin.class);
    }


    public void getProjectList(ITuyaGetHomeListCallback callback) {
        homePlugin.getHomeManagerInstance().queryHomeList(callback);
    }

    public void createProject(String name, String latitude, String longitude, String geoName, ITuyaHomeResultCallback callback) {
        // The arguments are reordered to the home API's name, geoName, latitude, longitude order,
        // and the literal 1 is passed through unchanged.
        homePlugin.getHomeManagerInstance().createHome(name, geoName,latitude, longitude,1, callback);
    }

    public void delete(long gid, String name, IResultCallback callback){
        // A new LightingProject per call, so its constructor side effects run before the dismiss.
        LightingProject project = new LightingProject(gid);
        project.delete(name, callback);
    }


    public void getProjectConfig(long gid, ITuyaResultCallback<List<AreaConfig>> callback) {
        // Config may come back synchronously, or after the fetch that the new project's loader
        // performs on a miss.
        LightingProject project = new LightingProject(gid);
        project.getAreaConfig(callback);
    }
}
