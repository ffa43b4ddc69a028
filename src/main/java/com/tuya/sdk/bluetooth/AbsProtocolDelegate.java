/*
 * Base BLE protocol layer for the one device identified by the mac taken from the DeviceContext.
 * Most asynchronous operations follow one shape: the start method stores its callback and posts a
 * delayed message on a main-looper Handler, and the matching onXxxSuccess or onXxxError method
 * cancels that message and notifies the callback. If the delay runs out first, handleMessage calls
 * the same error method with a fixed code. Connection, connect status and request sending go
 * through AppHolder.getApp(), keyed by mac. Ids and keys from setDeviceAuth, pairDevice2 and the
 * fetch results are collected in deviceConfig. Received bytes are fanned out to the registered
 * data listeners.
 */
package com.tuya.sdk.bluetooth;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.alibaba.fastjson.JSONObject;
import com.tuya.sdk.ble.core.bean.BLEDpResponseBean;
import com.tuya.sdk.ble.core.bean.WiFiDevInfo;
import com.tuya.sdk.ble.core.packet.bean.DeviceInfoRep;
import com.tuya.sdk.ble.core.packet.bean.WiFiDevInfoRep;
import com.tuya.sdk.ble.service.exception.BleConnectionException;
import com.tuya.sdk.ble.service.request.XRequest;
import com.tuya.sdk.blelib.connect.response.BleReadRssiResponse;
import com.tuya.smart.android.ble.api.BleRssiListener;
import com.tuya.smart.android.ble.api.DataChannelListener;
import com.tuya.smart.android.ble.api.OnBleDataTransferListener;
import com.tuya.smart.android.common.utils.L;
import com.tuya.smart.sdk.api.IResultCallback;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The delegate is its own Handler.Callback, so every timeout message posted to handler comes back
 * to handleMessage here.
 */
public abstract class AbsProtocolDelegate implements BleProtocol, android.os.Handler.Callback, DeviceOperations, ActivationCommands, StatusListener {

    public static final String TAG = "tyble_AbsProtocolDelegate";
    public static final int WHAT_FETCH_DEVICE_INFO_TIMEOUT = 100;
    public static final int WHAT_FETCH_WIFI_INFO_TIMEOUT = 104;
    public static final int WHAT_PAIR_TIMEOUT = 101;
    public static final int WHAT_OTA_STEP_TIMEOUT = 102;
    public static final int WHAT_SEND_ACTIVATE_TIMEOUT = 105;
    public static final int WHAT_SEND_WIFI_INFO_TIMEOUT = 106;
    public static final int WHAT_SEND_DEVICE_ACTIVATED_TIMEOUT = 107;
    public static final int WHAT_SEND_ZIGBEE_ACTIVATE_TIMEOUT = 108;
    public static final int WHAT_SEND_ZIGBEE_OLD_ACTIVATE_TIMEOUT = 109;
    /**
     * A final int field set to a constant counts as a constant expression, which is why this
     * instance field can serve as a case label in handleMessage next to the static values.
     */
    public final int dataChannelWhat = 103;
    public static final String KEY_SSID = "ssid";
    public static final String KEY_PWD = "pwd";
    public static final String KEY_TOKEN = "token";
    public static final String KEY_MAC = "mac";
    public ValueCallback bleEventListener;
    /**
     * Delays in milliseconds for the Handler timeouts: 10 s for fetches and activation sends, 15 s
     * per OTA step and 30 s for pairing.
     */
    public static final long DEFAULT_TIMEOUT_MS = 10 * 1000L;
    public static final long LONG_TIMEOUT_MS = 40 * 1000L;
    public static final long OTA_TIMEOUT_MS = 15 * 1000L;
    public static final long PAIR_TIMEOUT_MS = 30 * 1000L;

    public DeviceContext connectConfig;//连接参数
    public StatusListener statusListener;
    public DpResultListener dpResponseListener;
    public ResultCallback<String> connectCallback;
    public ResultListener deviceCallback;
    public Handler handler;
    public DeviceConfig deviceConfig;
    public OtaParam otaInfo;
    public ProgressListener otaCallback;
    public ResultCallback<DeviceInfo> fetchDeviceInfoCallback;
    public ResultCallback<PairResult> pairCallback;
    public ResultCallback<Boolean> sendActivateCallback;
    public ResultCallback<Boolean> sendWifiCallback;
    public ResultCallback<WiFiDevInfo> fetchWifiInfoCallback;
    public ResultCallback<Boolean> sendDeviceActivatedCallback;
    public ResultCallback<Boolean> sendZigbeeActivateCallback;
    public ResultCallback<Boolean> sendZigbeeOldActivateCallback;
    public final int connectTimeoutMs = 10000;
    public DataChannelListener dataChannelListener;
    /**
     * The copy-on-write list lets add, remove and dispatch run on different threads without a
     * ConcurrentModificationException.
     */
    public final List<OnBleDataTransferListener> dataTransferListeners = new CopyOnWriteArrayList();

    public String mac = "";
    /**
     * Default value kept until onConnectSuccess derives a new one from the connect result.
     */
    public int signalLevel = 20;
    /**
     * Last OTA percent passed on to the callback; onOtaPercentUpdate notifies only when a new
     * value differs from it.
     */
    public int otaPercent = 0;

    public AbsProtocolDelegate(DeviceContext connectConfig) {
        this.connectConfig = connectConfig;
        mac = connectConfig.mac;
        // Built on the main looper, so handleMessage, and the timeout errors it raises, always run
        // on the main thread.
        handler = new Handler(Looper.getMainLooper(), this);
        deviceConfig = new DeviceConfig();
    }


    @Override
    public boolean handleMessage(@NonNull Message msg) {
        L.d(TAG, "handleMessage() called with: msg = [" + msg.what + "]");
        switch (msg.what) {
            case WHAT_PAIR_TIMEOUT://配网超时
                onPairDeviceError(205213, "DEVICE_PAIR_ERROR");
                break;
            case WHAT_FETCH_DEVICE_INFO_TIMEOUT://获取设备信息超时
                onFetchDeviceInfoError(205205, "FETCH_DEVICE_INFO_TIMEOUT");
                break;
            case WHAT_OTA_STEP_TIMEOUT://OTA超时
                onOtaError2(205215, "WHAT_OTA_PER_STEP_TIMEOUT");
                break;
            case WHAT_SEND_ACTIVATE_TIMEOUT://发送激活超时
                onSendActivateInfoError(205220, "WAIT_DEVICE_TIMEOUT");
                break;
            case WHAT_SEND_WIFI_INFO_TIMEOUT://发送Wi-Fi信息超时
                onSendWifiInfoError(205220, "WAIT_DEVICE_TIMEOUT");
                break;
            case WHAT_SEND_DEVICE_ACTIVATED_TIMEOUT://发送激活服务信息超时
                onSendDeviceActivatedInfoError(205220, "WAIT_DEVICE_TIMEOUT");
                break;
            case WHAT_FETCH_WIFI_INFO_TIMEOUT://获取Wi-Fi信息超时
                onFetchWifiDeviceInfoError(205220, "WAIT_DEVICE_TIMEOUT");
                break;
            case WHAT_SEND_ZIGBEE_ACTIVATE_TIMEOUT://发送激活超时
                onSendZigBeeActivateInfoError(205220, "WAIT_DEVICE_TIMEOUT");
                break;
            case WHAT_SEND_ZIGBEE_OLD_ACTIVATE_TIMEOUT://发送激活超时
                onSendZigBeeOldActivateError(205220, "WAIT_DEVICE_TIMEOUT");
                break;
            case dataChannelWhat:
                onDataChannelError(205107, "TIMEOUT");
                break;
            default:
                break;
        }
        return false;
    }

    @Override
    public boolean isSupported() {
        return false;
    }

    /**
     * 状态监听
     */
    @Override
    public void setStatusListener(StatusListener statusListener) {
        this.statusListener = statusListener;
    }

    @Override
    public void setDpResponseListener(DpResultListener dpResponseListener) {
        this.dpResponseListener = dpResponseListener;
    }

    @Override
    public void setDeviceCallback(ResultListener deviceCallback) {
        this.deviceCallback = deviceCallback;
    }

    @Override
    public void setBleEventListener(ValueCallback bleEventListener) {
        this.bleEventListener = bleEventListener;
    }

    @Override
    public void setDeviceAuth(String mac, String authKey, String uuid) {
        deviceConfig.authKey = authKey;
        deviceConfig.iv = uuid;
        deviceConfig.localKey = mac;
    }

    @Override
    public void setDeviceMac(String mac) {
        deviceConfig.localKey = mac;
    }

    @Override
    public void onStatusChanged(String address, String statusCode) {
        // Forwards the status only when an outer listener is set; otherwise the change is just
        // logged.
        L.d(TAG, "onStatusChanged() called with: mac = [" + address + "], state = [" + statusCode + "]");
        if (statusListener != null) {
            statusListener.onStatusChanged(address, statusCode);
        }
    }

    @Override
    public void onLinkChanged(boolean open) {
    }


    @Override
    public void onOtaStart(OtaParam otaInfo, ProgressListener callback) {
        this.otaInfo = otaInfo;
        this.otaCallback = callback;
        handler.sendEmptyMessageDelayed(WHAT_OTA_STEP_TIMEOUT, OTA_TIMEOUT_MS);
        onOtaReady(-1);
    }

    /***
     * 外部升级回调，ota准备中
     */
    public void onOtaReady(int version) {
        L.d(TAG, "onOtaReady version:" + version);
        if (this.otaCallback != null) {
            this.otaCallback.onProgress(version);
        }
    }

    /**
     * Logs a failed OTA send and fails the update with the given step, as a device refusal does.
     */
    protected CompletionCallback otaSendCallback(final String step) {
        // The failure is reported with code 205214 and the step name as its message; onOtaError2
        // also cancels the OTA watchdog.
        return new TagErrorCallback(TAG) {
            @Override
            public void onError(Exception e) {
                super.onError(e);
                onOtaError2(205214, step);
            }
        };
    }

    /**
     * 外部升级回调，ota失败
     */
    public void onOtaError2(int code, String msg) {
        L.e(TAG, "onOtaError() called with: code = [" + code + "], msg = [" + msg + "]");
        // Cancelling first keeps a watchdog message that is still queued from reporting a second
        // failure after this one.
        handler.removeMessages(WHAT_OTA_STEP_TIMEOUT);
        if (this.otaCallback != null) {
            this.otaCallback.onFail(code, msg);
        }
    }

    /**
     * 外部升级回调，ota成功
     */
    public void onOtaSuccess(int version) {
        handler.removeMessages(WHAT_OTA_STEP_TIMEOUT);
        L.d(TAG, "onOtaSuccess: ");
        if (this.otaCallback != null) {
            this.otaCallback.onSuccess(version);
        }
    }

    public void onOtaPercentUpdate(int percent) {
        L.d(TAG, "onOtaPercentUpdate: percent = " + percent);
        // Every call, even with an unchanged percent, restarts the 15 s watchdog, so the update
        // fails only when no progress arrives for 15 s. Example: updates 0, 5, 5, 6 restart the
        // timer four times, but onStateChanged runs only for 5 and 6, because otaPercent starts at
        // 0.
        handler.removeMessages(WHAT_OTA_STEP_TIMEOUT);
        handler.sendEmptyMessageDelayed(WHAT_OTA_STEP_TIMEOUT, OTA_TIMEOUT_MS);
        if (this.otaPercent != percent) {
            this.otaPercent = percent;
            if (this.otaCallback != null) {
                this.otaCallback.onStateChanged(percent);
            }
        }
    }

    public void onDataChannelError(int code, String msg) {
        L.d(TAG, "onDataChannelError,code:" + code + ",msg:" + msg);
        // The listener is cleared after it is notified, so each listener gets at most one result,
        // whether that is a failure or a success.
        handler.removeMessages(dataChannelWhat);
        if (this.dataChannelListener != null) {
            this.dataChannelListener.onFail(code, msg);
            this.dataChannelListener = null;
        }
    }

    public void onDataChannelSuccess(String msg) {
        L.d(TAG, "onDataChannelSuccess msg:" + msg);
        // Same one-shot rule as onDataChannelError: notify, then drop the listener.
        handler.removeMessages(dataChannelWhat);
        if (this.dataChannelListener != null) {
            this.dataChannelListener.onSuccess(msg);
            this.dataChannelListener = null;
        }
    }

    @Override
    public void reset() {
    }

    /**
     * 连接管理
     */
    public abstract ChannelUuidPair createConnectParams();

    @Override
    public void startConnect(ResultCallback<String> callback) {
        L.d(TAG, "startConnectAction() called.");
        // The callback is stored before connecting, so onConnectSuccess or onConnectError can
        // reach it. This delegate is passed as the listener, and the subclass supplies the connect
        // parameters.
        connectCallback = callback;
        AppHolder.getApp().connect(createConnectParams(), this);
    }

    @Override
    public void onConnectSuccess(String address, int screenModel) {
        L.d(TAG, "onConnectSuccess() called with: mac = [" + address + "]");
        // Example: a value of 23 gives a signalLevel of 20, the same as the field's default.
        signalLevel = screenModel - 3;
        // Counts this connection for the device mac through KeyCounter before the caller is told
        // of success.
        KeyCounter.getInstance().increment(mac);
        if (connectCallback != null) {
            connectCallback.onSuccess(address);
        }
    }

    @Override
    public void onConnectError(int code, String msg) {
        L.e(TAG, "onError() called with: code = [" + code + "], msg = [" + msg + "]");
        if (connectCallback != null) {
            connectCallback.onError(code, msg);
        }
    }

    @Override
    public void disconnect() {
        L.i(TAG, "disconnectBleConnectAction: ");
        // Disconnect and getConnectStatus both use the mac captured in the constructor.
        AppHolder.getApp().disconnectBleDevice(mac);
    }

    @Override
    public int getConnectStatus() {
        return AppHolder.getApp().getConnectStatus(mac);
    }

    /**
     * 设备管理
     */
    @Override
    public void fetchDeviceInfo(FetchDeviceInfoParam fetchParam, ResultCallback<DeviceInfo> callback) {
        L.i(TAG, "superFetchDeviceInfoRet: ");
        // The base part only records the uuid as devId, keeps the callback and arms a 10 s
        // timeout. The result arrives through onFetchDeviceInfoSuccess or onFetchDeviceInfoError.
        deviceConfig.devId = fetchParam.uuid;
        fetchDeviceInfoCallback = callback;
        handler.sendEmptyMessageDelayed(WHAT_FETCH_DEVICE_INFO_TIMEOUT, DEFAULT_TIMEOUT_MS);
    }

    public void onDpResponse(int type, int rp, BLEDpResponseBean dp) {
        // Passes -1 as dust for responses that come without that value.
        dispatchDpResponse(-1, type, rp, dp);
    }

    public void dispatchDpResponse(int dust, int type, int rp, BLEDpResponseBean dp) {
        // A DpResponse is built only when a listener is set; without one the response is dropped.
        if (dpResponseListener != null) {
            DpResponse dpResponse = new DpResponse(dust, type, rp, dp);
            dpResponseListener.onDpResult(dpResponse);
        }
    }

    public void onFetchDeviceInfoError(int code, String msg) {
        L.e(TAG, "superFetchDeviceInfoRetError() called with: code = [" + code + "], msg = [" + msg + "]");
        // Each error and success method from here on follows the same order: remove its own
        // timeout message, then notify the stored callback if there is one. Removing the message
        // first keeps a pending timeout from firing after the real result.
        handler.removeMessages(WHAT_FETCH_DEVICE_INFO_TIMEOUT);
        if (fetchDeviceInfoCallback != null) {
            fetchDeviceInfoCallback.onError(code, msg);
        }
    }

    public void onSendActivateInfoError(int code, String msg) {
        L.i(TAG, "superSendActivateInfoError code:" + code + ", msg:" + msg);
        handler.removeMessages(WHAT_SEND_ACTIVATE_TIMEOUT);
        if (sendActivateCallback != null) {
            sendActivateCallback.onError(code, msg);
        }
    }

    public void onSendZigBeeActivateInfoError(int code, String msg) {
        L.i(TAG, "superSendZigBeeActivateInfoError code:" + code + ", msg:" + msg);
        handler.removeMessages(WHAT_SEND_ZIGBEE_ACTIVATE_TIMEOUT);
        if (sendZigbeeActivateCallback != null) {
            sendZigbeeActivateCallback.onError(code, msg);
        }
    }

    public void onSendZigBeeOldActivateError(int code, String msg) {
        L.i(TAG, "superSendZigBeeOldActivateError code:" + code + ", msg:" + msg);
        handler.removeMessages(WHAT_SEND_ZIGBEE_OLD_ACTIVATE_TIMEOUT);
        if (sendZigbeeOldActivateCallback != null) {
            sendZigbeeOldActivateCallback.onError(code, msg);
        }
    }

    public void onSendWifiInfoError(int code, String msg) {
        L.i(TAG, "superSendWifiInfoError code:" + code + ", msg:" + msg);
        handler.removeMessages(WHAT_SEND_WIFI_INFO_TIMEOUT);
        if (sendWifiCallback != null) {
            sendWifiCallback.onError(code, msg);
        }
    }

    public void onFetchWifiDeviceInfoError(int code, String msg) {
        L.e(TAG, "superFetchWifiDeviceInfoRetError() called with: code = [" + code + "], msg = [" + msg + "]");
        handler.removeMessages(WHAT_FETCH_WIFI_INFO_TIMEOUT);
        if (fetchWifiInfoCallback != null) {
            fetchWifiInfoCallback.onError(code, msg);
        }
    }

    public void onSendDeviceActivatedInfoError(int code, String msg) {
        L.e(TAG, "superSendDeviceActivatedInfoRetError() called with: code = [" + code + "], msg = [" + msg + "]");
        handler.removeMessages(WHAT_SEND_DEVICE_ACTIVATED_TIMEOUT);
        if (sendDeviceActivatedCallback != null) {
            sendDeviceActivatedCallback.onError(code, msg);
        }
    }

    public void onFetchDeviceInfoSuccess(DeviceInfoRep deviceInfoRep) {
        L.i(TAG, "superFetchDeviceInfoRetSuccess: rep " + deviceInfoRep);
        deviceConfig.newAuthKey = deviceInfoRep.newAuthKey;
        deviceConfig.srand = deviceInfoRep.srand;
        // The response's authKey goes to deviceAuthKey. The authKey stored by setDeviceAuth stays
        // untouched.
        deviceConfig.deviceAuthKey = deviceInfoRep.authKey;

        DeviceInfo deviceInfo = new DeviceInfo();
        deviceInfo.deviceVersion = deviceInfoRep.deviceVersion;
        deviceInfo.protocolVersion = deviceInfoRep.protocolVersion;
        deviceInfo.flag = deviceInfoRep.flag;
        deviceInfo.isBind = deviceInfoRep.isBind;
        deviceInfo.newAuthKey = deviceInfoRep.newAuthKey;
        deviceInfo.hardwareVersion = deviceInfoRep.hardwareVersion;
        deviceInfo.authKey = deviceInfoRep.authKey;
        deviceInfo.devId = deviceInfoRep.devId;
        deviceInfo.mcuVersion = deviceInfoRep.mcuVersion;
        deviceInfo.mcuHardVersion = deviceInfoRep.mcuHardVersion;
        deviceInfo.needBeaconKey = deviceInfoRep.needBeaconKey;
        deviceInfo.plugPlayFlag = deviceInfoRep.plugPlayFlag;
        deviceInfo.zigbeeMac = deviceInfoRep.zigbeeMac;

        // The timeout is removed only after the copy, so a null response throws before this point
        // and leaves the timeout to report the failure.
        handler.removeMessages(WHAT_FETCH_DEVICE_INFO_TIMEOUT);
        if (fetchDeviceInfoCallback != null) {
            fetchDeviceInfoCallback.onSuccess(deviceInfo);
        }
    }

    public void onSendActivateInfoSuccess(boolean status) {
        L.i(TAG, "superSendActivateInfoSuccess status:" + status);
        handler.removeMessages(WHAT_SEND_ACTIVATE_TIMEOUT);
        if (sendActivateCallback != null) {
            sendActivateCallback.onSuccess(status);
        }
    }

    public void onSendZigBeeActivateInfoSuccess(boolean status) {
        L.i(TAG, "superSendZigBeeActivateInfoSuccess status:" + status);
        handler.removeMessages(WHAT_SEND_ZIGBEE_ACTIVATE_TIMEOUT);
        if (sendZigbeeActivateCallback != null) {
            sendZigbeeActivateCallback.onSuccess(status);
        }
    }

    public void onSendZigBeeOldActivateSuccess(boolean status) {
        L.i(TAG, "superSendZigBeeOldActivateSuccess status:" + status);
        handler.removeMessages(WHAT_SEND_ZIGBEE_OLD_ACTIVATE_TIMEOUT);
        if (sendZigbeeOldActivateCallback != null) {
            sendZigbeeOldActivateCallback.onSuccess(status);
        }
    }

    public void onSendWifiInfoSuccess(boolean status) {
        L.i(TAG, "superSendWifiInfoSuccess status:" + status);
        handler.removeMessages(WHAT_SEND_WIFI_INFO_TIMEOUT);
        if (sendWifiCallback != null) {
            sendWifiCallback.onSuccess(status);
        }
    }

    public void onFetchWifiDevInfoSuccess(WiFiDevInfoRep information) {
        L.i(TAG, "superFetchWifiDevInfoRetSuccess rep:" + JSONObject.toJSONString(information));
        WiFiDevInfo mWiFiDevInfo = new WiFiDevInfo();
        // WiFiBeanMapper fills the new WiFiDevInfo from the raw response; the log line above
        // serialises that raw response, not the mapped copy.
        WiFiBeanMapper.copy(information, mWiFiDevInfo);
        handler.removeMessages(WHAT_FETCH_WIFI_INFO_TIMEOUT);
        if (fetchWifiInfoCallback != null) {
            fetchWifiInfoCallback.onSuccess(mWiFiDevInfo);
        }
    }

    public void onSendDeviceActivatedInfoSuccess() {
        L.i(TAG, "superSendDeviceActivatedInfoRetSuccess");
        handler.removeMessages(WHAT_SEND_DEVICE_ACTIVATED_TIMEOUT);
        if (sendDeviceActivatedCallback != null) {
            // Always reports true, because this path carries no status value.
            sendDeviceActivatedCallback.onSuccess(true);
        }
    }


    @Override
    public void pairDevice2(PairParam pairParam, ResultCallback<PairResult> callback) {
        deviceConfig.devId = pairParam.uuid;
        deviceConfig.pairKey = pairParam.loginKey;
        // loginKey fills both pairKey and localKey, overwriting any localKey set by setDeviceAuth
        // or setDeviceMac. Pairing gets the longest timeout, 30 s.
        deviceConfig.localKey = pairParam.loginKey;
        pairCallback = callback;
        handler.sendEmptyMessageDelayed(WHAT_PAIR_TIMEOUT, PAIR_TIMEOUT_MS);
    }

    public void onPairDeviceError(int code, String msg) {
        L.e(TAG, "superPairDeviceError() called with: code = [" + code + "], msg = [" + msg + "]");
        handler.removeMessages(WHAT_PAIR_TIMEOUT);
        if (pairCallback != null) {
            pairCallback.onError(code, msg);
        }
    }

    public void onPairDeviceSuccess(PairResult pairResult) {
        L.d(TAG, "superPairDeviceSuccess.");
        handler.removeMessages(WHAT_PAIR_TIMEOUT);
        if (pairCallback != null) {
            pairCallback.onSuccess(pairResult);
        }
    }

    @Override
    public void requestDpIds(DpRequestBuilder.DpIds dpIds, ResultCallback<Boolean> callback) {
        // The base version sends nothing and reports FUNCTION_NOT_SUPPORT with code 205201 at
        // once.
        if (callback != null) {
            callback.onError(205201, "FUNCTION_NOT_SUPPORT");
        }
    }

    @Override
    public void addDataListener(OnBleDataTransferListener listener) {
        // Null and duplicate listeners are ignored, so each registered listener receives each
        // packet only once.
        if (listener != null && !dataTransferListeners.contains(listener)) {
            dataTransferListeners.add(listener);
        }
    }

    @Override
    public void removeDataListener(OnBleDataTransferListener listener) {
        if (listener != null) {
            dataTransferListeners.remove(listener);
        }
    }

    @Override
    public int readRssi2(final BleRssiListener rssiListener) {
        // The RSSI result arrives later through this response, and the 0 returned by readRssi2
        // says nothing about it. A client code of 0 is passed to the listener as success together
        // with the value.
        BluetoothClientHolder.getInstance().getBluetoothClient().readRssi(mac, new BleReadRssiResponse() {
            @Override
            public void onResponse(int i, Integer response) {
                notifyResult(i, response);
            }

            public void notifyResult(int code, Integer response) {
                if (rssiListener != null) {
                    rssiListener.onResult(code == 0, response);
                }
            }

        });
        return 0;
    }

    @Override
    public void sendRawData(byte[] data, IResultCallback callback) {
        if (callback != null) {
            // This callback type takes a String code, so 205201 is turned into "205201".
            callback.onError("" + 205201, "FUNCTION_NOT_SUPPORT");
        }
    }

    @Override
    public void startDataChannel(DataChannelListener dataChannelListener) {
        if (dataChannelListener != null) {
            // Reports not-supported without storing the listener, so onDataChannelSuccess and
            // onDataChannelError have nothing to notify afterwards.
            dataChannelListener.onFail(205201, "FUNCTION_NOT_SUPPORT");
        }
    }

    @Override
    public void sendActivateInfo(Map<String, String> config, ResultCallback<Boolean> callback) {
        // Only the keys are checked, not their values: token, ssid and pwd must be present, but an
        // empty string passes. The first missing key, in that order, ends the call with
        // PARAM_ERROR 205202, and then no callback is stored and no timeout is armed.
        if (!config.containsKey(KEY_TOKEN)) {
            L.d(TAG, "[sendActivateInfo] token is empty.");
            if (callback != null) {
                callback.onError(205202, "PARAM_ERROR");
            }
            return;
        }
        if (!config.containsKey(KEY_SSID)) {
            L.d(TAG, "[sendActivateInfo] ssid is empty.");
            if (callback != null) {
                callback.onError(205202, "PARAM_ERROR");
            }
            return;
        }
        if (!config.containsKey(KEY_PWD)) {
            L.d(TAG, "[sendActivateInfo] pwd is empty.");
            if (callback != null) {
                callback.onError(205202, "PARAM_ERROR");
            }
            return;
        }
        //check mac empty
        if (config.containsKey(KEY_MAC) && TextUtils.isEmpty(config.get(KEY_MAC))) {
            config.remove(KEY_MAC);
        }
        sendActivateCallback = callback;
        // Each call removes an earlier pending timeout before posting its own. The stored callback is
        // replaced by the new one.
        handler.removeMessages(WHAT_SEND_ACTIVATE_TIMEOUT);
        handler.sendEmptyMessageDelayed(WHAT_SEND_ACTIVATE_TIMEOUT, DEFAULT_TIMEOUT_MS);
    }

    @Override
    public void sendWifiInfo(Map<String, String> config, ResultCallback<Boolean> callback) {
        // Same presence checks as sendActivateInfo, but without the token key; a missing ssid or
        // pwd ends the call with 205202.
        if (!config.containsKey(KEY_SSID)) {
            L.d(TAG, "[sendActivateInfo] ssid is empty.");
            if (callback != null) {
                callback.onError(205202, "PARAM_ERROR");
            }
            return;
        }
        if (!config.containsKey(KEY_PWD)) {
            L.d(TAG, "[sendActivateInfo] pwd is empty.");
            if (callback != null) {
                callback.onError(205202, "PARAM_ERROR");
            }
            return;
        }
        sendWifiCallback = callback;
        handler.sendEmptyMessageDelayed(WHAT_SEND_WIFI_INFO_TIMEOUT, DEFAULT_TIMEOUT_MS);
    }

    @Override
    public void sendDeviceActivatedInfo(Map<String, Object> config, int type, ResultCallback<Boolean> callback) {
        // Only stores the callback; no timeout is armed here.
        sendDeviceActivatedCallback = callback;
    }

    @Override
    public void fetchWifiDevInfo(ResultCallback<WiFiDevInfo> callback) {
        L.i(TAG, "fetchWifiDevInfoRet called.");
        fetchWifiInfoCallback = callback;
        handler.sendEmptyMessageDelayed(WHAT_FETCH_WIFI_INFO_TIMEOUT, DEFAULT_TIMEOUT_MS);
    }

    @Override
    public void sendZigBeeActivateInfo(Map<String, Object> config, ResultCallback<Boolean> callback) {
        // The config map is not read here; only the callback is kept and a 10 s timeout armed.
        sendZigbeeActivateCallback = callback;
        handler.sendEmptyMessageDelayed(WHAT_SEND_ZIGBEE_ACTIVATE_TIMEOUT, DEFAULT_TIMEOUT_MS);
    }

    @Override
    public void sendZigBeeOldActivateInfo(ResultCallback<Boolean> callback) {
        // Same as the ZigBee send above, but with its own callback field and timeout code, so both
        // can be pending at once.
        sendZigbeeOldActivateCallback = callback;
        handler.sendEmptyMessageDelayed(WHAT_SEND_ZIGBEE_OLD_ACTIVATE_TIMEOUT, DEFAULT_TIMEOUT_MS);
    }


    public void dispatchReceivedData(byte[] tran) {
        // Null or zero-length data is not dispatched.
        if (tran != null && tran.length != 0) {
            synchronized (dataTransferListeners) {
                // Iterates over a copy, so a listener that adds or removes listeners inside
                // onReceive only changes who receives later packets.
                ArrayList<OnBleDataTransferListener> listeners = new ArrayList(dataTransferListeners);
                Iterator iterator = listeners.iterator();
                while (iterator.hasNext()) {
                    OnBleDataTransferListener listener = (OnBleDataTransferListener) iterator.next();
                    listener.onReceive(tran);
                }
            }
        }
    }

    public void sendRequest(XRequest request) {
        // A request without a service UUID gets the default service and characteristic pair; a
        // request that has a service UUID keeps the characteristic it was given.
        if (request.getServiceUuid() == null) {
            request.setServiceUuid(BleUuids.SERVICE_1910);
            request.setCharUuid(BleUuids.CHAR_2B11);
        }
        // Tags the request with the device mac.
        request.setTag(mac);
        // The request is sent only when getConnectStatus returns 2 for this mac. Any other status
        // fails it at once through notifyFailure with a BleConnectionException, and the request
        // never reaches the app.
        if (AppHolder.getApp().getConnectStatus(mac) == 2) {
            AppHolder.getApp().sendRequest(request);
        } else {
            request.notifyFailure(new BleConnectionException("connect break."));
        }
    }

    public void setDataChannelListener(DataChannelListener dataChannelListener) {
        // Unlike startDataChannel, this stores the listener, so onDataChannelSuccess or
        // onDataChannelError can deliver one result to it.
        this.dataChannelListener = dataChannelListener;
    }
}
