/*
 * Declares what a per-device BLE protocol handler offers. That covers listener setup, connecting
 * and disconnecting, device info, pairing, OTA, mesh options, raw data, RSSI and data listeners.
 * AbsProtocolDelegate implements most of it with callback-and-timeout plumbing.
 */
package com.tuya.sdk.bluetooth;

import com.tuya.smart.android.ble.api.BleRssiListener;
import com.tuya.smart.android.ble.api.DataChannelListener;
import com.tuya.smart.android.ble.api.OnBleDataTransferListener;
import com.tuya.smart.sdk.api.IResultCallback;

public interface ProtocolDelegate {
    // 设置连接状态监听器
    void setStatusListener(ConnectStateListener listener);

    // 设置数据监听器
    void setDataListener(DpResponseCallback listener);

    // 设置设备监听器
    void setDeviceListener(ResultListener resultListener);

    // 开始连接蓝牙设备
    void startConnect(ResultCallback<String> callBack);

    // 获取当前蓝牙设备的连接状态
    int getConnectState();

    // 是否支持蓝牙升级
    boolean supportsOta();

    /**
     * 开始固件升级
     *
     * @param data     包含固件升级所需的数据
     * @param listener 固件升级的回调接口
     */
    void startOta(BleRawData data, StatusCallback listener);

    // 断开蓝牙设备的连接
    void disconnectBle();

    // 获取设备信息
    void fetchDeviceInfo(ScanConfigBean scanConfigBean, ResultCallback<ProductInfoBean> callback);

    // 更新蓝牙的身份验证信息
    void updateAuthInfo(String loginKey, String pairToken, String localKey);

    // 配对蓝牙设备
    void pairDevice(PairParam pairParam, ResultCallback<ToggleState> callback);

    /**
     * AbsProtocolDelegate does not implement this, so each concrete subclass must; the outcome
     * goes to the callback.
     */
    void stopConnect(ResultCallback<String> callback);

    /**
     * Left to subclasses of AbsProtocolDelegate; the result is reported as a Boolean through the
     * callback.
     */
    void connectWithOption(DpPackageEncoder.DpEncodeResult params, ResultCallback<Boolean> callBack);

    /**
     * Left to subclasses of AbsProtocolDelegate, which report the result through callBack.
     */
    void checkState(ResultCallback<Boolean> callBack);

    /**
     * Left to subclasses of AbsProtocolDelegate, which report the result through callBack.
     */
    void queryStatus(ResultCallback<Boolean> callBack);

    /**
     * Left to subclasses of AbsProtocolDelegate; the mesh parameters come in and a Boolean result
     * goes out through callBack.
     */
    void handleOption(MeshResultHolder params, ResultCallback<Boolean> callBack);

    // 添加数据传输监听器
    void addDataTransferListener(OnBleDataTransferListener listener);

    // 移除数据传输监听器
    void removeDataTransferListener(OnBleDataTransferListener listener);

    // 发送原始数据
    void sendRawData(byte[] data, IResultCallback callback);

    // 读取蓝牙信号强度
    int readRssi(BleRssiListener listener);

    // 设置数据通道监听器
    void setDataChannelListener(DataChannelListener listener);

    /**
     * AbsProtocolDelegate implements this as an empty method.
     */
    void reset();
}
