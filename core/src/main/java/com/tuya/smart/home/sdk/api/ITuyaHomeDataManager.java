/*
 * Most lookups return their value directly, keyed by home, device, group, product, mesh or node
 * id. getSubDevList and queryDev instead answer through an ITuyaDataCallback. LAN discovery works
 * by registering and later unregistering an ITuyaSearchDeviceListener.
 */
package com.tuya.smart.home.sdk.api;

import com.tuya.smart.android.device.bean.SchemaBean;
import com.tuya.smart.home.sdk.bean.HomeBean;
import com.tuya.smart.interior.device.bean.DeviceRespBean;
import com.tuya.smart.sdk.api.ITuyaDataCallback;
import com.tuya.smart.sdk.api.ITuyaSearchDeviceListener;
import com.tuya.smart.sdk.bean.DeviceBean;
import com.tuya.smart.sdk.bean.GroupBean;
import com.tuya.smart.sdk.bean.ProductBean;

import java.util.List;
import java.util.Map;

/**
 * What the cloud answered for the homes: devices, groups, sub-devices, meshes and schemas.
 */
public interface ITuyaHomeDataManager {
    HomeBean getHomeBean(long homeId);

    DeviceBean getDeviceBean(String devId);

    DeviceRespBean getDevRespBean(String devId);

    List<DeviceRespBean> getDevRespBeanList();

    GroupBean getGroupBean(long groupId);

    ProductBean getProductBean(String productId);

    Map<String, SchemaBean> getSchema(String devId);

    Map<String, Object> getDps(String devId);

    Object getDp(String devId, String dpId);

    List<DeviceBean> getMeshDeviceList(String meshId);

    void getSubDevList(String devId, ITuyaDataCallback<List<DeviceBean>> callback);

    /**
     * Sub-devices here are addressed by mesh id plus node id, not by device id.
     */
    DeviceBean getSubDeviceBeanByNodeId(String meshId, String nodeId);

    DeviceRespBean getSubDevRespBean(String meshId, String nodeId);

    void queryDev(long homeId, String devId, ITuyaDataCallback<DeviceBean> callback);

    /**
     * Pair with unRegisterDiscoveredLanDeviceListener, passing the same listener instance.
     */
    void discoveredLanDevice(ITuyaSearchDeviceListener listener);

    void unRegisterDiscoveredLanDeviceListener(ITuyaSearchDeviceListener listener);
}
