/*
 * Outcome callback for a device operation, split into success and failure with an error code and
 * text.
 */
package com.tuya.sdk.sigmesh.provisioner;

import com.tuya.smart.android.blemesh.bean.SearchDeviceBean;

public interface IConfigNetworkTransmitCallback {

    void onSuccess(SearchDeviceBean searchDeviceBean);

    void onFail(SearchDeviceBean searchDeviceBean,String errorCode,String errorMsg);

}
