/*
 * Callback for the end of mesh device configuration, with an error code and message on failure.
 */
package com.tuya.sdk.bluetooth;

import com.tuya.smart.android.blemesh.bean.SearchDeviceBean;

/**
 * mesh配置设备结果回调
 */
public interface MeshConfigListener {
    void onSuccess(SearchDeviceBean device);

    /**
     * 配置结束/配网失败
     */
    void onFailure(SearchDeviceBean device,String code, String error);

}
