/*
 * Search lifecycle callbacks: device found with an auth key string, device added, device detail,
 * then onFinish.
 */
package com.tuya.sdk.bluetooth;

import com.tuya.smart.android.blemesh.bean.SearchDeviceBean;

public interface SearchCallback {
    void onDeviceFound(SearchDeviceBean deviceBean, String authKeyInfo);

    void onDeviceAdded(SearchDeviceBean deviceBean);

    void onDeviceDetail(SearchDeviceBean deviceBean, String definedInfo, String appKey);

    void onFinish();
}
