/*
 * Two-way result listener where onSuccess gets the device and onFail also gets an error code and
 * message.
 */
package com.tuya.sdk.sigmesh.provisioner;

import com.tuya.smart.android.blemesh.bean.SearchDeviceBean;

public interface IConfigCompositionCallback {

    void onSuccess(SearchDeviceBean searchDeviceBean);

    void onFail(SearchDeviceBean searchDeviceBean,String errorCode,String errorMsg);

}
