package com.tuya.sdk.bluetooth;

/**
 * 蓝牙接口回调
 */
public interface BleEventListener {
    /**
     * 蓝牙添加
     * @param devId 设备Id
     */
    void onDeviceAdded(String devId);

    /**
     * 蓝牙删除
     * @param devId 设备id
     */
    void onDeviceRemoved(String devId);

    /**
     * dps 回调
     * @param devId 设备id
     * @param dps dps 数据
     */
    void onEvent(String devId, int eventType, String dps);
}
