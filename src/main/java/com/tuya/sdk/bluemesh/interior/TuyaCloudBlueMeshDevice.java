/*
 * Serves one mesh, fixed at construction. Reads go to the ITuyaDevicePlugin data cache, looked up
 * through PluginManager on each call, and give null or an empty list when the plugin is absent.
 * Both addSubDev forms register the device with the cloud through MeshBusiness and share one
 * result listener, which on success puts the returned device into TuyaDeviceDataManager before the
 * caller's callback hears of it.
 */
package com.tuya.sdk.bluemesh.interior;

import com.tuya.sdk.bluemesh.mesh.business.MeshBusiness;
import com.tuya.sdk.core.PluginManager;
import com.tuya.sdk.device.TuyaDeviceDataManager;
import com.tuya.smart.android.network.Business;
import com.tuya.smart.android.network.http.BusinessResponse;
import com.tuya.smart.interior.device.bean.DeviceRespBean;
import com.tuya.smart.interior.api.ITuyaDevicePlugin;
import com.tuya.smart.sdk.api.bluemesh.IAddSubDevCallback;
import com.tuya.smart.sdk.api.bluemesh.ITuyaBlueMesh;
import com.tuya.smart.sdk.bean.DeviceBean;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The sub-devices of one mesh, read from the device plugin's cache.
 */
public class TuyaCloudBlueMeshDevice implements ITuyaBlueMesh {

    protected final String mMeshId;

    public TuyaCloudBlueMeshDevice(String meshId) {
        this.mMeshId = meshId;
    }

    @Override
    public DeviceBean getMeshSubDevBean(String devId) {
        ITuyaDevicePlugin plugin = PluginManager.service(ITuyaDevicePlugin.class);
        // Looks up by device id alone, not limited to this mesh.
        return plugin == null ? null : plugin.getDataInstance().getDeviceBean(devId);
    }

    @Override
    public DeviceBean getMeshSubDevBeanByNodeId(String nodeId) {
        ITuyaDevicePlugin plugin = PluginManager.service(ITuyaDevicePlugin.class);
        // Scoped to this mesh id, since node ids are looked up per mesh.
        return plugin == null ? null : plugin.getDataInstance().getSubDeviceBeanByNodeId(mMeshId, nodeId);
    }

    @Override
    public List<DeviceBean> getMeshSubDevList() {
        ITuyaDevicePlugin plugin = PluginManager.service(ITuyaDevicePlugin.class);
        List<DeviceBean> list = plugin == null ? null : plugin.getDataInstance().getMeshDeviceList(mMeshId);
        // A fresh empty list rather than null when the plugin or the cached list is missing.
        return list == null ? new ArrayList<DeviceBean>() : list;
    }

    @Override
    public void onDestroy() {
    }

    @Override
    public void addSubDev(String uuid, String nodeId, String productKey, String version, String devKey, String mac,
                          String extInfo, final IAddSubDevCallback callback) {
        // The form that also sends a device key, mac and extra info to the cloud, through
        // addSigMeshSubDev.
        new MeshBusiness().addSigMeshSubDev(mMeshId, uuid, nodeId, productKey, version, devKey, mac, extInfo,
                registered(callback));
    }

    /** Registers an activated sub-device with the cloud; it is then a device of the mesh. */
    @Override
    public void addSubDev(String uuid, String nodeId, String authKey, String productId, String ver, final IAddSubDevCallback callback) {
        new MeshBusiness().addSubDevice(mMeshId, uuid, nodeId, authKey, productId, ver, registered(callback));
    }

    /**
     * The cloud's answer to a registration: the device joins the home's devices, then the callback
     * hears of it.
     */
    private static Business.ResultListener<DeviceRespBean> registered(final IAddSubDevCallback callback) {
        return new Business.ResultListener<DeviceRespBean>() {
            @Override
            public void onFailure(BusinessResponse response, DeviceRespBean bean, String apiName) {
                // callback is called without a null check, so it must be non-null; it receives the
                // response's error code and message.
                callback.onError(response.getErrorCode(), response.getErrorMsg());
            }

            @Override
            public void onSuccess(BusinessResponse response, DeviceRespBean bean, String apiName) {
                // Cached before the callback, so code in onSuccess can already look the device up
                // through this class.
                TuyaDeviceDataManager.getInstance().addDevList(Collections.singletonList(bean));
                // The callback gets a new DeviceBean built from the device id alone, not the
                // cached bean.
                callback.onSuccess(new DeviceBean(bean.getDevId()));
            }
        };
    }
}
