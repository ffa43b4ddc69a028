package com.tuya.sdk.bluetooth;

import com.tuya.sdk.ble.core.bean.BLEDpResponseBean;
import com.tuya.sdk.ble.core.controller.bean.ControllerBean;
import com.tuya.smart.android.ble.api.BleRssiListener;
import com.tuya.smart.android.ble.api.DataChannelListener;
import com.tuya.smart.android.ble.api.OnBleDataTransferListener;
import com.tuya.smart.android.ble.api.OnBleUpgradeListener;
import com.tuya.smart.sdk.api.IResultCallback;

/**
 * ble device controller interface
 */
public interface DeviceController {

    /**
     * getter of type
     *
     * @return the type
     */
    int getType();

    /**
     * getter of uuid
     *
     * @return the uuid
     */
    String getUuid();

    /**
     * connect the device
     */
    void connect();

    /**
     * disconnect the device
     */
    void close();

    /**
     * destroy the controller
     */
    void destroy();

    /**
     * activate the device
     */
    void bindDevice(String token, String attachData, IResultCallback callback);

    /**
     * start the wifi provider
     */
    void startActivator();

    /**
     * stop the wifi provider
     */
    void stopActivator();

    /**
     * query the device dps
     */
    void queryDps(IResultCallback callback);

    /**
     * query the device online status
     */
    void queryStatus(IResultCallback callback);

    /**
     * send command
     */
    void sendCommand(ControllerBean bean);

    /**
     * check device is connected
     */
    boolean isConnected();

    /**
     * check device is online
     */
    boolean isOnline();

    /**
     * Sets the receiver for device events.
     */
    void setListener(DeviceCallback deviceCallback);

    /**
     * Sets the listener for the device data channel.
     */
    void setDataChannelListener(DataChannelListener channelListener);

    /**
     * Returns the time of the device's last activity, used for staleness checks.
     */
    long getLastActiveTime();

    /**
     * Starts a firmware upgrade from the file at binPath. Progress, success and failure go to
     * callback.
     */
    void startOta(String enableOta, int upgradeType, String binPath, OnBleUpgradeListener callback);

    /**
     * request rssi info
     */
    int requestRssi(BleRssiListener callback);

    /**
     * add data transfer listener
     */
    void addDataTransferListener(OnBleDataTransferListener listener);

    /**
     * remove data transfer listener
     */
    void removeDataTransferListener(OnBleDataTransferListener listener);

    /**
     * send raw data
     */
    void sendRawData(byte[] data, IResultCallback resultCallback);

    /**
     * get last dp response
     */
    BLEDpResponseBean getLastDpResponse();

    /**
     * reconnect the device
     */
    void reconnect();
}
