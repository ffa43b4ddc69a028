/*
 * A listener for a token check: onDevActive delivers the DeviceBean, and onError delivers a code
 * and message.
 */
package com.tuya.smart.interior.config;

import com.tuya.smart.sdk.bean.DeviceBean;

public interface ICheckDevActiveStatusByTokenListener {
    void onDevActive(DeviceBean deviceBean);

    void onError(String errorCode, String errorMsg);
}
