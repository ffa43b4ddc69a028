/*
 * Result listener for one device: success passes the device back, failure adds a string error code
 * and message.
 */
package com.tuya.sdk.sigmesh.provisioner;

import com.tuya.smart.android.blemesh.bean.SearchDeviceBean;

/**
 * 添加AppKey回调
 */
public interface IConfigAppKeyAddCallback {

    void onSuccess(SearchDeviceBean searchDeviceBean);

    void onFail(SearchDeviceBean searchDeviceBean,String errorCode,String errorMsg);
}
