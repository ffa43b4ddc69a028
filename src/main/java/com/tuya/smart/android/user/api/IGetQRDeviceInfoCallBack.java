/*
 * Delivers a QRDeviceInfoBean on success, or an error code with its message.
 */
package com.tuya.smart.android.user.api;

import com.tuya.smart.android.user.bean.QRDeviceInfoBean;

public interface IGetQRDeviceInfoCallBack {

    void onSuccess(QRDeviceInfoBean deviceInfo);

    void onError(String code, String error);
}
