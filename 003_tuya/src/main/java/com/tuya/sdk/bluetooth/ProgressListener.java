package com.tuya.sdk.bluetooth;

import com.tuya.smart.android.blemesh.bean.SearchDeviceBean;

/**
 * mesh配置设备结果回调
 */
public interface ProgressListener {
    /**
     * 配网中状态回流
     * @param status 当前状态
     */
    void onStatus(SearchDeviceBean device, String status);
    /**
     * 配网完成状态
     */
    void onSuccess(SearchDeviceBean device);

    /**
     * 配置结束/配网失败
     */
    void onFailure(SearchDeviceBean device,String code, String error);

}
