/*
 * Declares what a protocol version offers its caller: connection and status, device info and
 * pairing, dp sync and sending, raw and channel data, Wi-Fi and ZigBee activation data, reset,
 * unbind and OTA. Almost every operation is void and answers through a callback or listener; only
 * isSupported, getConnectStatus and readRssi2 return a value.
 */
package com.tuya.sdk.bluetooth;

import com.tuya.sdk.ble.core.bean.WiFiDevInfo;
import com.tuya.smart.android.ble.api.BleRssiListener;
import com.tuya.smart.android.ble.api.DataChannelListener;
import com.tuya.smart.android.ble.api.OnBleDataTransferListener;
import com.tuya.smart.sdk.api.IResultCallback;

import java.util.Map;

/**
 * A BLE protocol version as the device controller drives it (AbsProtocolDelegate and its
 * P1/P2/P4 delegates).
 */
public interface BleProtocol {
    /**
     * The four setters take the listeners of status, dp results, device results and BLE events.
     */
    void setStatusListener(StatusListener statusListener);

    void setDpResponseListener(DpResultListener dpResponseListener);

    void setDeviceCallback(ResultListener deviceCallback);

    void setBleEventListener(ValueCallback bleEventListener);

    void onLinkChanged(boolean activating);

    void setDeviceAuth(String mac, String authKey, String uuid);

    void setDeviceMac(String mac);

    boolean isSupported();

    void startConnect(ResultCallback<String> callback);

    void disconnect();

    int getConnectStatus();

    void fetchDeviceInfo(FetchDeviceInfoParam params, ResultCallback<DeviceInfo> callback);

    void pairDevice2(PairParam pairParam, ResultCallback<PairResult> callback);

    void syncAllDps(ResultCallback<String> callback);

    /**
     * Dps arrive already built by DpRequestBuilder, as ParsedDps for sending or DpIds for
     * requesting, and a boolean callback gives the outcome.
     */
    void sendDps(DpRequestBuilder.ParsedDps parsedDps, ResultCallback<Boolean> callback);

    void requestDpIds(DpRequestBuilder.DpIds dpIds, ResultCallback<Boolean> callback);

    void unbindDevice(ResultCallback<Boolean> callback);

    void resetDevice(ResultCallback<Boolean> callback);

    void send(MeshResultHolder event, ResultCallback<Boolean> callback);

    void startDataChannel(DataChannelListener listener);

    void openDataChannel(String tag, int action, DataChannelListener listener);

    void reset();

    int readRssi2(BleRssiListener rssiListener);

    void addDataListener(OnBleDataTransferListener listener);

    void removeDataListener(OnBleDataTransferListener listener);

    void sendRawData(byte[] data, IResultCallback callback);

    /**
     * The activation and Wi-Fi info take string maps, while the activated-info and ZigBee activate
     * calls take object maps.
     */
    void sendActivateInfo(Map<String, String> config, ResultCallback<Boolean> callback);

    void sendWifiInfo(Map<String, String> config, ResultCallback<Boolean> callback);

    void sendDeviceActivatedInfo(Map<String, Object> config, int type, ResultCallback<Boolean> callback);

    void fetchWifiDevInfo(ResultCallback<WiFiDevInfo> callback);

    void sendZigBeeActivateInfo(Map<String, Object> config, ResultCallback<Boolean> callback);

    void sendZigBeeOldActivateInfo(ResultCallback<Boolean> callback);

    void onOtaStart(OtaParam otaInfo, ProgressListener callback);
}
