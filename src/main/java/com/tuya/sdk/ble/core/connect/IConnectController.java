/*
 * Defines the common contract for the controllers ConnectControllerFactory builds. It covers
 * connection and registration, sending dps and notify listeners, the data channel, raw transfer,
 * firmware upgrade, signal strength, and unbinding or factory reset. Results of device operations
 * come back through IResultCallback or the listener passed in.
 */
package com.tuya.sdk.ble.core.connect;

import com.tuya.sdk.ble.core.bean.BLEDpResponseBean;
import com.tuya.sdk.ble.core.response.OnBleConfigListener;
import com.tuya.sdk.ble.core.response.OnBleNotifyListener;
import com.tuya.smart.android.ble.api.BleRssiListener;
import com.tuya.smart.android.ble.api.DataChannelListener;
import com.tuya.smart.android.ble.api.OnBleDataTransferListener;
import com.tuya.smart.android.ble.api.OnBleUpgradeListener;
import com.tuya.smart.sdk.api.IResultCallback;

import java.util.Map;

public interface IConnectController {

    /**
     * 连接并注册
     */
    void connectOrRegisterDevice();

    /**
     * 设置需要链接到蓝牙的设备信息
     */
    void setInfo(boolean isWifiDev, boolean isWifiEnable, String devId, int deviceType, String address,
                 String pid, String nor, String authKey, String uuid,
                 boolean isCloudOnline, boolean isLocalOnline, Map<String, Object> extraInfo);

    /**
     * 下发dp（属性）
     */
    void sendDps(String dps, String header, IResultCallback callback);

    /**
     * 删除设备
     */
    void unbindDevice(IResultCallback resultCallback);

    /**
     * 恢复出厂
     */
    void resetFactory(IResultCallback resultCallback);

    void registerBleConfigListener(OnBleConfigListener listener);

    void registerOnBLENotifyListener(OnBleNotifyListener listener);

    void unregisterOnBLENotifyListener(OnBleNotifyListener listener);

    void startDataChannel(DataChannelListener callback);

    void stopDataChannel();

    void disconnectDevice();

    /**
     * Takes the firmware location as a URL with its md5 and a flag, and reports back through the
     * given listener.
     */
    void deviceFirmwareUpgrade(String firmwareUrl, int flag, String md5, OnBleUpgradeListener listener);

    void registerTransferListener(OnBleDataTransferListener callback);

    void unregisterTransferListener(OnBleDataTransferListener callback);

    /**
     * Sends a raw byte message and reports the result to callBack.
     */
    void publishTransferData(byte[] message, IResultCallback callBack);

    int requestRssi(BleRssiListener response);

    long activeValue();

    String getTag();

    void uploadCache();

    boolean isInConfig();

    void stopConfig();

    /**
     * Returns the same bean type that DpsCache keeps as its merged per-dp snapshot.
     */
    BLEDpResponseBean getAllDpBLEDpResponseBean();

    boolean isPaired();

    String getDeviceId();

    int getDeviceType();
}
