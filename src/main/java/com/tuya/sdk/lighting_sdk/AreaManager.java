/*
 * Runs area operations for callers by issuing requests through AreaApi, and after a successful
 * create it informs both the caller and the rest of the SDK. The constructor fetches the area
 * observer manager and the area cache manager once from PluginManager, and every call shares them.
 * A successful createArea reports to the caller first, then fires the observers' trigger, then
 * updates the cache. Failures reach only the caller's callback.
 */
package com.tuya.sdk.lighting_sdk;

import com.tuya.sdk.core.PluginManager;
import com.tuya.smart.android.network.Business;
import com.tuya.smart.android.network.http.BusinessResponse;
import com.tuya.smart.home.sdk.bean.SimpleAreaBean;
import com.tuya.smart.home.sdk.callback.ITuyaResultCallback;
import com.tuya.smart.interior.api.ILightingPlugin;
import com.tuya.smart.lighting.sdk.api.ILightingAreaManager;
import com.tuya.smart.lighting.sdk.api.ILightingAreaObserverManager;
import com.tuya.smart.lighting.sdk.api.ILightingAreaPlugin;
import com.tuya.smart.lighting.sdk.area.bean.AreaListInProjectResponse;
import com.tuya.smart.lighting.sdk.bean.AreaBean;
import com.tuya.smart.sdk.api.area.ITuyaLightingAreaCacheDisposeManager;

import java.util.List;

public class AreaManager implements ILightingAreaManager {

    public final AreaApi areaApi;
    public final ITuyaLightingAreaCacheDisposeManager cacheDisposeManager;
    public final ILightingAreaObserverManager areaObserverManager;
    public static AreaManager instance;
    public static final String TAG="LightingArea";

    /**
     * Creates the shared instance on first call. The method is synchronized so that concurrent
     * first calls build only one instance. The constructor is public, so other instances can still
     * be made.
     */
    public static synchronized AreaManager getInstance(){
        if (instance==null){
            instance=new AreaManager();
        }
        return instance;
    }

    /**
     * Both plugin lookups run here, and whatever they return is kept for the object's lifetime.
     * The null checks in createArea and getUnSubAreaBean let those managers be absent.
     */
    public AreaManager(){
        areaApi = new AreaApi();
        cacheDisposeManager = PluginManager.service(ILightingPlugin.class).getAreaDisposeInstance();
        ILightingAreaPlugin areaPlugin=PluginManager.service(ILightingAreaPlugin.class);
        areaObserverManager=areaPlugin.getAreaObserverManager();
    }

    @Override
    public void createArea(long gid, final long parentId, String newAreaName, int level, final ITuyaResultCallback<SimpleAreaBean> tuyaResultCallback) {
        areaApi.addArea(gid, parentId, newAreaName, level, new Business.ResultListener<SimpleAreaBean>() {
            @Override
            public void onSuccess(BusinessResponse response, SimpleAreaBean result, String tag) {
                handleSuccess(response, result, tag);
            }

            @Override
            public void onFailure(BusinessResponse response, SimpleAreaBean result, String tag) {
                handleFailure(response,result, tag);
            }

            // Order matters to listeners: the caller sees the new area before the observers and
            // the cache do. The cache records the new area as a child of parentId within group
            // gid.
            private void handleSuccess(BusinessResponse response, SimpleAreaBean areaBean, String tag){
                if(tuyaResultCallback != null) {
                    tuyaResultCallback.onSuccess(areaBean);
                }
                if (areaObserverManager!=null){
                    areaObserverManager.getAreaChangeTrigger().onCreateArea(gid,parentId,areaBean);
                }
                if (cacheDisposeManager!=null){
                    cacheDisposeManager.createChildArea(gid,parentId,areaBean);
                }

            }

            // The error code and message come from the BusinessResponse, and the observers and
            // cache are left untouched on failure.
            private void handleFailure(BusinessResponse response, SimpleAreaBean areaBean,String tag){
                if(tuyaResultCallback != null) {
                    tuyaResultCallback.onError(response.getErrorCode(), response.getErrorMsg());
                }
            }
        });
    }

    @Override
    public void getAreaList(long gid, final ITuyaResultCallback<List<SimpleAreaBean>> callback) {
        areaApi.getAreaListInProject(gid, new Business.ResultListener<AreaListInProjectResponse>() {
            @Override
            public void onSuccess(BusinessResponse response, AreaListInProjectResponse result, String tag) {
                handleSuccess(response, result, tag);
            }

            @Override
            public void onFailure(BusinessResponse response, AreaListInProjectResponse result, String tag) {
                handleFailure(response,result, tag);
            }

            // Unwraps the response and hands only its list of SimpleAreaBean to the callback.
            private void handleSuccess(BusinessResponse response, AreaListInProjectResponse areaBean, String tag){
                if(callback != null) {
                    callback.onSuccess(areaBean.getList());
                }
            }

            private void handleFailure(BusinessResponse response, AreaListInProjectResponse areaBean, String tag){
                if(callback != null) {
                    callback.onError(response.getErrorCode(), response.getErrorMsg());
                }
            }
        });
    }

    /**
     * Forwards to AreaApi.saveUnassignedDevices on a new AreaApi; the raw listener receives the
     * Boolean result.
     */
    public void putDevicesInNoneArea(long gid, List devIds, Business.ResultListener listener){
        AreaApi areaApi=new AreaApi();
        areaApi.saveUnassignedDevices(gid,devIds,listener);

    }

    /**
     * Returns null when no cache manager was available at construction.
     */
    public AreaBean getUnSubAreaBean(){
        if (cacheDisposeManager!=null){
            return  cacheDisposeManager.getUnSubAreaBean();
        }
        return null;
    }

}
