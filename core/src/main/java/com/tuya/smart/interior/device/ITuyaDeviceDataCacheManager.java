package com.tuya.smart.interior.device;

import com.tuya.smart.sdk.api.ITuyaDataCallback;
import com.tuya.smart.sdk.bean.DeviceBean;

import java.util.List;

/**
 * Devices from the cache, or as the cloud has them now.
 */
public interface ITuyaDeviceDataCacheManager {
    /**
     * Reads the cache; getDevice is the call that asks the cloud.
     */
    DeviceBean getDev(String devId);

    /** Tags the cloud requests that follow with a trace id and the business domain, for the logs. */
    void setTraceIdAndBizDm(String traceId, String bizDm);

    /** Asks the cloud for the device and keeps what it answers in the cache. */
    void getDevice(String devId, ITuyaDataCallback<DeviceBean> callback);

    /**
     * Batch form of getDevice: several devIds, one callback with a list.
     */
    void getDeviceListByDevIds(List<String> devIds, ITuyaDataCallback<List<DeviceBean>> callback);

    /**
     * Looks up a sub-device by the devId it hangs on and its own subDevId.
     */
    void getSubDev(String devId, String subDevId, ITuyaDataCallback<DeviceBean> callback);
}
