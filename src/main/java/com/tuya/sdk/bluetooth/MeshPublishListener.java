/*
 * Callback for the success or failure of publishing to a mesh device.
 */
package com.tuya.sdk.bluetooth;

import com.tuya.smart.android.blemesh.bean.SearchDeviceBean;

/**
 * mesh 发布回调
 */
public interface MeshPublishListener {
    void onSuccess(SearchDeviceBean device);

    void onFailure(SearchDeviceBean device, String code, String error);
}
