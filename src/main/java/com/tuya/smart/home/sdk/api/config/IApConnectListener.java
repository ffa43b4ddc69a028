package com.tuya.smart.home.sdk.api.config;

import com.tuya.smart.sdk.bean.DeviceBean;

/**
 * Hears the outcome of an AP pairing.
 */
public interface IApConnectListener {
    /**
     * Gets the paired device on success. onActiveError gives a code and message.
     */
    void onActiveSuccess(DeviceBean deviceBean);

    void onActiveError(String code, String error);
}
