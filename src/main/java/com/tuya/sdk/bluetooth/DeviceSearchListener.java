/*
 * Search callbacks: a found device comes with its parsed AuthKeyInfo, a detail report with the
 * defined info and app key strings.
 */
package com.tuya.sdk.bluetooth;

import com.tuya.smart.android.blemesh.bean.SearchDeviceBean;

public interface DeviceSearchListener {
    void onDeviceFound(SearchDeviceBean deviceBean, AuthKeyUUIDParser.AuthKeyInfo authKeyInfo);

    void onDeviceDetail(SearchDeviceBean deviceBean, String definedInfo, String appKey);
}
