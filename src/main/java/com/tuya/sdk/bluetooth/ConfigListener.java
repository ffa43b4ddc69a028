package com.tuya.sdk.bluetooth;

import com.tuya.smart.sdk.bean.DeviceBean;

/**
 * Hears how one device task's configuration ends: success, error, disconnect, and connection
 * status changes.
 */
public interface ConfigListener {
    void onStatusChanged(String devId, String status);

    /**
     * Carries the uuid and bean, but no devId unlike the other calls.
     */
    void onConfigSuccess(String uuid, DeviceBean deviceBean);

    void onError(String devId, String uuid, String devName, boolean isForce, int errorCode, String errorMsg, Object data);

    void onDisconnect(String devId, String uuid, String devName, boolean isOtaOver);
}
