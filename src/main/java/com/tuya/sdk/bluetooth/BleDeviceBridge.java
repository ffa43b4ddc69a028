package com.tuya.sdk.bluetooth;

import com.tuya.sdk.ble.service.request.XRequest;

/**
 * Bridge to the bluetooth layer, with devices addressed by MAC address.
 */
public interface BleDeviceBridge {
    /**
     * 连接蓝牙设备
     * @param connectRequest        连接参数{@link BleConnectRequest}
     * @param callback              连接结果
     */
    void connectDevice(BleConnectRequest connectRequest, ResultCallback2 callback);

    /**
     * 断开蓝牙设备
     * @param mac                   蓝牙设备mac地址
     */
    void disconnectBleDevice(String mac);

    /**
     * 获取蓝牙设备连接状态
     * @param mac                                          蓝牙设备mac地址
     */
    int getConnectionState(String mac);


    /***
     * 蓝牙发送指令到底层
     */
    void sendRequest(XRequest xRequest);
}
