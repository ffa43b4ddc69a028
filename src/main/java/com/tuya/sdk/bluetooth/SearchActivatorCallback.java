/*
 * Step hooks that the LocalActivatorImpl callbacks invoke on the activator, each moving one device
 * to its next stage.
 */
package com.tuya.sdk.bluetooth;

import com.tuya.smart.android.blemesh.bean.SearchDeviceBean;

public interface SearchActivatorCallback {
    void onSearchStart();

    void onDeviceFound(SearchDeviceBean searchDeviceBean);

    void onPairingStart();

    void onProcessEnd();

    void onNodeIdFetchStart();

    void onFinaleStart();

    void onAuthorize(SearchDeviceBean searchDeviceBean, AuthKeyUUIDParser.AuthKeyInfo authKeyInfo);

    void onPrepareAuth(SearchDeviceBean searchDeviceBean, AuthKeyUUIDParser.AuthKeyInfo authKeyInfo);

    void onFinalize(SearchDeviceBean searchDeviceBean, AuthKeyUUIDParser.AuthKeyInfo authKeyInfo, String localToken);

    /**
     * Called after a delay once a device succeeds or fails, to take the next queued device.
     */
    void activateNextDevice();
}
