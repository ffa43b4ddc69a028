/*
 * Receives the outcome of a Wi-Fi configuration attempt: success with the token sent, or failure
 * with a code and message.
 */
package com.tuya.sdk.bluemesh.local.wifi;

import com.tuya.smart.android.blemesh.bean.SearchDeviceBean;

public interface IConfigWifiInfoCallback {

    void onSuccess(SearchDeviceBean searchDeviceBean, String token);
    void onFail(SearchDeviceBean searchDeviceBean, String code, String error);
}
