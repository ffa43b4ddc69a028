/*
 * Receives device updates, command report results, online status changes and raw messages, each
 * keyed by device id.
 */
package com.tuya.sdk.bluetooth;

import com.tuya.smart.sdk.bean.DeviceBean;

public interface DeviceCallback {

    void onDeviceUpdate(String devId, DeviceBean deviceBean);

    void onReportResult(String devId, String id, String flag, boolean repvo, String err, String cmdType, Object res);

    void onStatusChange(String devId, String id, String flag, boolean isOnline);

    void onMessage(String devId, String data);
}
