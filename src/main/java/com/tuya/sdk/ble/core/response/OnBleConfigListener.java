/*
 * Callbacks for a BLE configuration session: success with its DeviceBean, errors with code and
 * context, disconnects, and connection status changes.
 */
package com.tuya.sdk.ble.core.response;

import com.tuya.smart.sdk.bean.DeviceBean;

public interface OnBleConfigListener {
    void onConfigSuccess(String backupKey, DeviceBean deviceBean);

    void onError(String devUuid, String errorCode, String errorMsg, boolean isResetConfig, String backupKey, String deviceId, Object args);

    void onDisconnect(String backupKey, String deviceId, String localKey, boolean isOnline);

    void onConnectStatusChanged(String backupKey, String status);
}
