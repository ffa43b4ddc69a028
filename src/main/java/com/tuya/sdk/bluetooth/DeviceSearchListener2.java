/*
 * Receives found devices, either with a MAC address or with an IP and a second identifier.
 */
package com.tuya.sdk.bluetooth;

import com.tuya.smart.android.blemesh.bean.SearchDeviceBean;

public interface DeviceSearchListener2 {
    void onDeviceFound(SearchDeviceBean deviceBean, String mac);
    void onDeviceFoundDetailed(SearchDeviceBean deviceBean, String ip, String otherId);
}
