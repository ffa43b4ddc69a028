/*
 * Fills its entries through addDevList and addProductList, and drops one with removeDevCache.
 * getDev gives a device as a DeviceBean and getDevRespBean as the DeviceRespBean record, while
 * queryDev answers through an ITuyaDataCallback instead of a return value. MQTT protocol listeners
 * are registered per bean class with a matching IDeviceMqttProtocolListener.
 */
package com.tuya.smart.sdk.api;

import com.tuya.smart.interior.device.IDeviceMqttProtocolListener;
import com.tuya.smart.interior.device.ITuyaHardwareOnlineStatusListener;
import com.tuya.smart.interior.device.bean.DeviceRespBean;
import com.tuya.smart.sdk.bean.DeviceBean;
import com.tuya.smart.sdk.bean.ProductBean;

import java.util.List;

/**
 * The device list of the home: cache, cloud queries, MQTT protocol listeners and the LAN and cloud services.
 */
public interface ITuyaDeviceListManager {
    DeviceBean getDev(String devId);

    DeviceRespBean getDevRespBean(String devId);

    void addDevList(List<DeviceRespBean> devices);

    void addProductList(List<ProductBean> products);

    void removeDevCache(String devId);

    void queryDev(String devId, ITuyaDataCallback<DeviceBean> callback);

    <T> void registerDeviceMqttListener(Class<T> type, IDeviceMqttProtocolListener<T> listener);

    <T> void unRegisterDeviceMqttListener(Class<T> type, IDeviceMqttProtocolListener<T> listener);

    void registerTuyaHardwareOnlineStatusListener(ITuyaHardwareOnlineStatusListener listener);

    void unRegisterTuyaHardwareOnlineStatusListener(ITuyaHardwareOnlineStatusListener listener);

    /**
     * Neither start method takes an argument or returns a result.
     */
    void startHardwareService();

    void startServerService();
}
