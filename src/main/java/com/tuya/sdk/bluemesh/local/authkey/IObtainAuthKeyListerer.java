/*
 * Receives the auth key and uuid result for a device: parsed key info on success, or a code and
 * message on failure.
 */
package com.tuya.sdk.bluemesh.local.authkey;

import com.tuya.sdk.bluetooth.AuthKeyUUIDParser;
import com.tuya.smart.android.blemesh.bean.SearchDeviceBean;

public interface IObtainAuthKeyListerer {

    void onSuccess(SearchDeviceBean searchDeviceBean, AuthKeyUUIDParser.AuthKeyInfo authKeyUUIDBean);

    void onFail(SearchDeviceBean searchDeviceBean, String code,String msg);
}
