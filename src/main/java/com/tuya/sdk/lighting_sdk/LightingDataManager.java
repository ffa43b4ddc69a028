/*
 * Refreshes the local SIG mesh device cache for an area from the cloud. reFreshProjectMeshList
 * asks AreaBusiness for the area's project mesh devices; on success each returned device is copied
 * into a DeviceRespBean and that list goes to the device plugin's SIG mesh cache manager, along
 * with the raw device and product lists. One lazily created instance is shared through
 * getInstance, and onDestroy releases the AreaBusiness it owns.
 */
package com.tuya.sdk.lighting_sdk;

import com.tuya.sdk.core.PluginManager;
import com.tuya.smart.android.network.Business;
import com.tuya.smart.android.network.http.BusinessResponse;
import com.tuya.smart.home.sdk.bean.ProjectSigMeshDeviceBean;
import com.tuya.smart.home.sdk.bean.ProjectSigMeshDeviceInfo;
import com.tuya.smart.interior.api.ITuyaDevicePlugin;
import com.tuya.smart.interior.device.ITuyaSigMeshDevListCacheManager;
import com.tuya.smart.interior.device.bean.DeviceRespBean;
import com.tuya.smart.lighting.sdk.api.ITuyaLightingDataListener;

import java.util.ArrayList;
import java.util.List;

public class LightingDataManager implements ITuyaLightingDataListener {

    public final AreaBusiness business;

    /**
     * volatile is what makes the double-checked locking in getInstance hold: a thread that reads a
     * non-null instance also sees its constructed business field.
     */
    public static volatile LightingDataManager instance;

    /**
     * Checks once without the lock as a fast path, then again under the class lock so threads
     * racing on first use create only one instance.
     */
    public static LightingDataManager getInstance(){
        if(instance == null){
            synchronized (LightingDataManager.class){
                if(instance == null){
                    instance = new LightingDataManager();
                }
            }
        }
        return instance;
    }

    public LightingDataManager(){
        business = new AreaBusiness();
    }

    @Override
    public void reFreshProjectMeshList(long areaId) {
        business.getProjectMeshDevices(areaId, new Business.ResultListener<ProjectSigMeshDeviceBean>() {
            @Override
            public void onFailure(BusinessResponse businessResponse, ProjectSigMeshDeviceBean countryBeans, String apiName) {

            }

            @Override
            public void onSuccess(BusinessResponse businessResponse, ProjectSigMeshDeviceBean projectSigMeshDeviceBean, String apiName) {
                if (projectSigMeshDeviceBean == null ) return;
                List<DeviceRespBean> deviceRespBeanList = new ArrayList<>();
                // The cache manager is fetched for every non-null response, before checking
                // whether there is anything to add.
                ITuyaSigMeshDevListCacheManager cacheManager = PluginManager.service(ITuyaDevicePlugin.class).getTuyaSigMeshDevListCacheManager();
                List<ProjectSigMeshDeviceInfo> devices = projectSigMeshDeviceBean.getDevices();
                List productBeans = projectSigMeshDeviceBean.getProducts();
                if (devices != null && !devices.isEmpty()) {
                    for (ProjectSigMeshDeviceInfo sigMeshDeviceInfo : devices
                    ) {
                        // Copies only the mesh-related fields; the cloud's mesh category becomes
                        // the bean's category.
                        DeviceRespBean deviceRespBean = new DeviceRespBean();
                        deviceRespBean.setNodeId(sigMeshDeviceInfo.getNodeId());
                        deviceRespBean.setDevId(sigMeshDeviceInfo.getDevId());
                        deviceRespBean.setProductId(sigMeshDeviceInfo.getProductId());
                        deviceRespBean.setMeshId(sigMeshDeviceInfo.getMeshId());
                        deviceRespBean.setLocalKey(sigMeshDeviceInfo.getLocalKey());
                        deviceRespBean.setDevKey(sigMeshDeviceInfo.getDevKey());
                        deviceRespBean.setMac(sigMeshDeviceInfo.getMac());
                        deviceRespBean.setAreaId(sigMeshDeviceInfo.getAreaId());
                        deviceRespBean.setCategory(sigMeshDeviceInfo.getMeshCategory());
                        deviceRespBeanList.add(deviceRespBean);
                    }
                    // The converted beans and the original device infos are both stored; both
                    // calls are skipped for a null or empty device list, so such a response writes
                    // nothing.
                    cacheManager.addDevList(deviceRespBeanList);
                    cacheManager.updateProjectSigMeshDeviceBean(devices);
                }

                // Products are added independently of devices, even when no devices came back.
                if(productBeans != null && !productBeans.isEmpty()){
                    cacheManager.addProductList(productBeans);
                }
            }
        });
    }

    /**
     * Releases the AreaBusiness; the static instance is not cleared, so getInstance keeps
     * returning this object afterwards.
     */
    public void onDestroy() {
        business.onDestroy();
    }
}
