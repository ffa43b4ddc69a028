package com.tuya.sdk.bluetooth;

import com.tuya.sdk.ble.core.bean.BLEDpResponseBean;
import com.tuya.sdk.ble.core.controller.bean.ControllerBean;
import com.tuya.smart.android.ble.api.BleRssiListener;
import com.tuya.smart.android.ble.api.DataChannelListener;
import com.tuya.smart.android.ble.api.OnBleDataTransferListener;
import com.tuya.smart.android.ble.api.OnBleUpgradeListener;
import com.tuya.smart.sdk.api.IResultCallback;

import java.util.Map;

/**
 * The operations on one BLE device link: connection, configuration, dp traffic, OTA and listeners.
 */
public interface BleChannel {
    /**
     * Drops the current connection. It is kept separate from close and destroy.
     */
    void connectDevice2();

    /**
     * 重新连接蓝牙设备
     */
    void reconnect();

    /**
     * BLE设备是否连接
     */
    boolean isConnected();


    /**
     * This may differ from isConnected. Implementations decide the meaning.
     */
    boolean isOnline();

    long getLastActiveTime();

    /**
     * 获取蓝牙设备名称
     */
    String getDevName();

    /**
     * 配置 BLE 设备信息
     *
     * @param needEncrypt      是否需要加密
     * @param needDecrypt      是否需要解密
     * @param uuid             BLE 设备 uuid
     * @param connectTimeout   连接的超时时间
     * @param auth             BLE 设备 auth
     * @param publicMeshKey    BLE mesh 的 meshkey
     * @param publicMeshId     BLE mesh 的 meshId
     * @param productId        产品 ID
     * @param pskVersion       psk 版本
     * @param isShareDevAccess 是否被授权的设备
     * @param isSigMesh        是否 sigMesh 类型
     * @param params           其他参数
     */
    void configureChannel(boolean needEncrypt,boolean needDecrypt,
                          String uuid,int connectTimeout,
                          String auth,String publicMeshKey,
                          String publicMeshId,String productId,
                          String pskVersion,boolean isShareDevAccess,
                          boolean isSigMesh,
                          Map<String, Object> params);

    /**
     * 获取上次接收到 DP 点返回数据信息。
     */
    BLEDpResponseBean getLastDpResponse();

    /**
     * 查询该设备 Rssi 值
     */
    int startRssiQuery(BleRssiListener listener);

    /**
     * 该设备重置
     */
    void resetDevice();

    /**
     * 解绑设备
     */
    void unbindDevice();

    /**
     * 取消配网流程
     */
    void stopActivator();

    /**
     * Releases the channel's resources. The channel is not expected to be used after this call.
     */
    void destroy();

    /**
     * 注册OTA通道升级传递数据监听
     */
    void addTransferListener(OnBleDataTransferListener listener);

    /**
     * 注销OTA通道升级传递数据监听
     */
    void removeTransferListener(OnBleDataTransferListener listener);

    /**
     * 透传下发数据
     */
    void sendRawData(byte[] data, IResultCallback callback);

    /**
     * Sends a prepared controller bean to the device.
     */
    void sendController(ControllerBean controllerBean);

    /**
     * 添加 BLE 设备状态监听
     */
    void addStateListener(DeviceCallback deviceCallback);

    /**
     * 移除 BLE 设备状态监听
     */
    void removeStateListener(DeviceCallback deviceCallback);

    /**
     * 获取 BLE 设备 devId
     */
    String getDevId();

    /**
     * 获取 BLE 设备 uuid
     */
    String getUuid();

    /**
     * 获取设备连接类型
     */
    int getConnectType();

    /**
     * 下发 BLE dp 数据。
     */
    void sendCommand(String dps, String b,IResultCallback callback);

    /**
     * 下发恢复出厂设置指令。
     */
    void resetFactory(final IResultCallback callback);

    /**
     * 下发解绑指令。
     */
    void unbind(final IResultCallback callback);

    /**
     * 注册 BLE 设备数据监听器
     */
    void addDataChannelListener(DataChannelListener dataChannelListener);

    /**
     * 通知结束设备的工作
     */
    void close();

    /**
     * 连接BLE设备。
     */
    void disconnect2();

    /**
     * 发起 BLE 升级。
     */
    void startUpgrade(final String pid, final int type, final String path, final OnBleUpgradeListener mOnBleUpgradeListener);
}
