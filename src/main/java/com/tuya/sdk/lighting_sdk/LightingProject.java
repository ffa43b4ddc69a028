/*
 * Wraps one project id and routes project work to three places: the home plugin's per-id home
 * instance (update, delete, detail), ProjectApi and ProjectKitModel (server requests), and the
 * lighting plugin's area cache manager (cached areas). Construction starts an area-config load
 * with no callback. The config getters ask LightingProjectConfigImpl first and call the loader
 * only when it returns null. A fetched area tree is written to AreaCache, to the area cache
 * manager under parent id 0 and to the home relation store before the caller is told.
 */
package com.tuya.sdk.lighting_sdk;

import com.tuya.sdk.core.PluginManager;
import com.tuya.smart.android.network.Business;
import com.tuya.smart.android.network.http.BusinessResponse;
import com.tuya.smart.home.sdk.api.ITuyaHome;
import com.tuya.smart.home.sdk.bean.HomeBean;
import com.tuya.smart.home.sdk.bean.SimpleAreaBean;
import com.tuya.smart.home.sdk.callback.ITuyaHomeResultCallback;
import com.tuya.smart.home.sdk.callback.ITuyaResultCallback;
import com.tuya.smart.interior.api.ILightingPlugin;
import com.tuya.smart.interior.api.ITuyaHomePlugin;
import com.tuya.smart.lighting.sdk.api.IAreaRequestListener;
import com.tuya.smart.lighting.sdk.api.ILightingProject;
import com.tuya.smart.lighting.sdk.area.bean.AreaListInProjectResponse;
import com.tuya.smart.lighting.sdk.bean.AreaBean;
import com.tuya.smart.lighting.sdk.bean.AreaConfig;
import com.tuya.smart.lighting.sdk.bean.ValidationConfig;
import com.tuya.smart.sdk.api.IResultCallback;
import com.tuya.smart.sdk.api.area.ITuyaLightingAreaCacheDisposeManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * <p>
 * 灯控工程单独封装
 * </p>
 */
public class LightingProject implements ILightingProject {

    public final ProjectConfigLoader dataLoader;
    public final ProjectKitModel projectKitModel;
    public final ITuyaHome homeManager;
    public final ITuyaHomePlugin homePlugin;
    public final ILightingPlugin lightingPlugin;
    public long projectId;
    public final ITuyaLightingAreaCacheDisposeManager areaCacheManager;

    /**
     * The loaders are built first so the area-config load can start before the plugin services are
     * looked up.
     */
    public LightingProject(long projectId) {
        this.projectId = projectId;
        dataLoader = new ProjectConfigLoader(projectId);
        projectKitModel = new ProjectKitModel(projectId);
        // The load runs with a null callback, so its outcome is not reported from here.
        dataLoader.loadAreaConfigs(null);
        homePlugin = PluginManager.service(ITuyaHomePlugin.class);
        homeManager = homePlugin.newHomeInstance(projectId);
        lightingPlugin = PluginManager.service(ILightingPlugin.class);
        // This fetches the area dispose instance from a new service lookup rather than from the
        // lightingPlugin field.
        areaCacheManager = PluginManager.service(ILightingPlugin.class).getAreaDisposeInstance();
    }

    /**
     * The home API takes geoName before latitude and longitude, so the parameters are reordered
     * here.
     */
    public void updateProjectInfo(String projectName, String latitude, String longitude, String geoName, IResultCallback callback){
        homeManager.updateHome(projectName, geoName, latitude, longitude, callback);
    }


    public void delete(String name, final IResultCallback callback) {
        homeManager.dismissHome(name,callback);
    }

    /**
     * A fresh ProjectApi serves each call. The HomeBean comes from the server, not the home cache.
     * Failures pass on the BusinessResponse error code and message.
     */
    @Override
    public void getProjectInfo(final ITuyaHomeResultCallback callback) {
        ProjectApi projectApi = new ProjectApi();
        projectApi.requestProjectHome(projectId, new Business.ResultListener<HomeBean>() {
            @Override
            public void onFailure(BusinessResponse businessResponse, HomeBean homeBean, String s) {
                callback.onError(businessResponse.getErrorCode(), businessResponse.getErrorMsg());
            }

            @Override
            public void onSuccess(BusinessResponse businessResponse, HomeBean homeBean, String s) {
                callback.onSuccess(homeBean);
            }
        });
    }

    /**
     * Fires two independent requests with no ordering between them. Home detail goes to the
     * callback. The DP transfer rule refresh reports to no one and lands in DpTransferTable.
     */
    public void getProjectDetail(final ITuyaHomeResultCallback callback) {
        homeManager.getHomeDetail(callback);
        projectKitModel.requestDpTransferRules();
    }


    @Override
    public void getAreaLevels(boolean containDevice, boolean containPublicArea, ITuyaResultCallback<AreaListInProjectResponse> callback) {
        projectKitModel.requestAreaLevels(containDevice, containPublicArea, callback);
    }


    /**
     * A non-null result is delivered at once on the calling thread. Otherwise the loader fetches
     * and reports to the callback later.
     */
    @Override
    public void getAreaConfig(ITuyaResultCallback<List<AreaConfig>> callback) {
        LightingProjectConfigImpl impl = new LightingProjectConfigImpl();
        List<AreaConfig> configList = impl.getAreaConfig(projectId);
        if (configList == null) {
            dataLoader.loadAreaConfigs(callback);
        } else {
            callback.onSuccess(configList);
        }
    }

    @Override
    public void getValidationConfig(final ITuyaResultCallback<HashMap<String, ValidationConfig>> callback) {
        LightingProjectConfigImpl impl = new LightingProjectConfigImpl();
        HashMap<String, ValidationConfig> config = impl.getValidationConfig(projectId);
        if (config == null) {
            dataLoader.loadAreaConfigs(new ITuyaResultCallback<List<AreaConfig>>() {
                @Override
                public void onSuccess(List<AreaConfig> result) {
                    LightingProjectConfigImpl impl = new LightingProjectConfigImpl();
                    HashMap<String, ValidationConfig> validationConfig = impl.getValidationConfig(projectId);
                    callback.onSuccess(validationConfig);
                }

                @Override
                public void onError(String errorCode, String errorMessage) {
                    callback.onError(errorCode, errorMessage);
                }
            });
        } else {
            callback.onSuccess(config);
        }
    }

    /**
     * getValidationConfig is used only to make sure the data is loaded. Its map is ignored and the
     * tag is looked up again through LightingProjectConfigImpl, which may deliver null for an
     * unknown tag. Errors pass through unchanged.
     */
    @Override
    public void findValidationConfigByTag(final String tag, final ITuyaResultCallback<ValidationConfig> callback) {
        getValidationConfig(new ITuyaResultCallback<HashMap<String, ValidationConfig>>() {
            @Override
            public void onSuccess(HashMap<String, ValidationConfig> result) {
                LightingProjectConfigImpl impl = new LightingProjectConfigImpl();
                ValidationConfig config = impl.findValidationConfigByTag(projectId, tag);
                callback.onSuccess(config);
            }

            @Override
            public void onError(String errorCode, String errorMessage) {
                callback.onError(errorCode, errorMessage);
            }
        });
    }


    /**
     * Cache read only, with no network request. Returns null when the lighting plugin is absent.
     */
    public List<SimpleAreaBean> getProjectTotalAreaCache(){
        if (lightingPlugin != null){
            return lightingPlugin.getAreaDisposeInstance().getProjectAllAreas(projectId);
        }
        return null;
    }

    public AreaListInProjectResponse getAreaListInProjectResponse(){
        if (lightingPlugin != null){
            return lightingPlugin.getAreaDisposeInstance().getAreaListInProjectResponse(projectId);
        }
        return null;
    }

    /**
     * Reads sub-areas under parent id 0L, the same key that getAreaList writes after a successful
     * fetch.
     */
    public List<AreaBean> getAreaBeanList(){
       if (areaCacheManager != null) {
          return areaCacheManager.getSubAreaBeans(0L);
       }
       return null;
    }

    public void getAreaList(final ITuyaResultCallback<List<AreaBean>> callback) {

        projectKitModel.requestAreaTree(new Business.ResultListener<ArrayList<AreaBean>>() {
            @Override
            public void onFailure(BusinessResponse businessResponse, ArrayList<AreaBean> areaBeans, String s) {
                callback.onError(businessResponse.getErrorCode(), businessResponse.getErrorMsg());
            }

            @Override
            public void onSuccess(BusinessResponse businessResponse, ArrayList<AreaBean> areaBeans, String s) {
                // All caches are updated before the callback runs, so code in the callback already
                // sees the new tree.
                AreaCache.getInstance().put(areaBeans);
                if (areaCacheManager != null) {
                    areaCacheManager.setSubAreaBean(0L, areaBeans);
                }
                /*
                 * 添加area relation
                 * */
                for (AreaBean areaBean : areaBeans) {
                    // Links each top-level area id to this project in the home relation store.
                    homePlugin.getRelationInstance().addAreaBeanToHome(getProjectId(LightingProject.this), areaBean.getAreaId());
                }

                callback.onSuccess(areaBeans);
            }
        });
    }

    /**
     * With fromCache, the collection list is read synchronously from the cached HomeBean, and a
     * missing home gives an error with an empty code. Otherwise the list is fetched and written
     * into the cached HomeBean if one exists. The caller gets the list even when no home is
     * cached.
     */
    public void getCollectionAreaList(boolean fromCache, final ITuyaResultCallback<List<AreaBean>> callback) {
        if (fromCache) {
            HomeBean cachedHome = homePlugin.getHomeCache().getHome(projectId);
            if (cachedHome != null) {
                List<AreaBean> list = cachedHome.getCollectionList();
                callback.onSuccess(list);
            }else {
                callback.onError("", "Cached homeBean is not exist");
            }
        } else {
            projectKitModel.requestAreaList(new IAreaRequestListener() {
                @Override
                public void onSuccess(List<AreaBean> areaBeanList) {
                    HomeBean cachedHome = homePlugin.getHomeCache().getHome(projectId);
                    if (cachedHome != null) {
                        cachedHome.setCollectionList(areaBeanList);
                    }
                    callback.onSuccess(areaBeanList);
                }

                @Override
                public void onError(String errorCode, String errorMsg) {
                    callback.onError(errorCode, errorMsg);
                }
            });
        }

    }

    /**
     * Static accessors give callers a project's id, area cache manager and home plugin.
     */
    public static long getProjectId(LightingProject project) {
        return project.projectId;
    }

    public static ITuyaLightingAreaCacheDisposeManager getAreaCacheManager(LightingProject project) {
        return project.areaCacheManager;
    }

    public static ITuyaHomePlugin getHomePlugin(LightingProject project) {
        return project.homePlugin;
    }
}
