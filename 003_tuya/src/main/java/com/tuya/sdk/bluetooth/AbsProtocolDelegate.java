/*
 * Provides the shared base for BLE protocol handlers bound to one MAC address. Device info,
 * pairing and OTA each follow the same pattern: store the callback, post a delayed timeout message
 * to a main-looper Handler, and clear that message when the matching success or error method runs.
 * If the delay elapses first, handleMessage reports the timeout to the same callback. Connecting
 * goes through BleConnectManager with this object as the result listener. Outgoing requests are
 * sent only while the manager reports state 2 for this MAC. Keys gathered during info fetch and
 * pairing collect in authInfo.
 */
package com.tuya.sdk.bluetooth;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import androidx.annotation.NonNull;

import com.tuya.sdk.ble.core.bean.BLEDpResponseBean;
import com.tuya.sdk.ble.core.packet.bean.DeviceInfoRep;
import com.tuya.sdk.ble.service.exception.BleConnectionException;
import com.tuya.sdk.ble.service.request.XRequest;
import com.tuya.sdk.blelib.connect.response.BleReadRssiResponse;
import com.tuya.smart.android.ble.api.BleRssiListener;
import com.tuya.smart.android.ble.api.DataChannelListener;
import com.tuya.smart.android.ble.api.OnBleDataTransferListener;
import com.tuya.smart.android.common.utils.L;
import com.tuya.smart.sdk.api.IResultCallback;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class AbsProtocolDelegate implements ProtocolDelegate, Handler.Callback, ConnectResultListener, NotifyListener, ConnectStateListener {
    public static final String TAG = "tyble_AbsProtocolDelegate";
    /**
     * Built on the main looper in the constructor, so every timeout message and handleMessage call
     * runs on the main thread.
     */
    public Handler handler;
    /**
     * Each timeout pairs a delay with its own message code, and that code is also the error code
     * handed to the callback; for example, a device-info timeout reports 100.
     */
    public final static long DEVICE_INFO_TIMEOUT_MS = 1000 * 10;
    public final static int MSG_DEVICE_INFO_TIMEOUT = 100;
    public final static long PAIR_TIMEOUT_MS = 1000 * 30;
    public final static int MSG_DEVICE_PAIR_TIMEOUT = 101;
    public final static long OTA_STEP_TIMEOUT_MS = 1000 * 15;
    public final static int MSG_OTA_STEP_TIMEOUT = 102;
    /**
     * Copy-on-write, so listeners can be added or removed while notifyDataReceived is iterating.
     */
    public final List<OnBleDataTransferListener> dataTransferListeners = new CopyOnWriteArrayList<>();

    public ResultListener deviceListener;
    public ConnectStateListener statusListener;
    public ResultCallback<String> connectCallback;
    public DpResponseListener dataCallback;
    /**
     * Each callback is replaced by the latest call that sets it, so a second fetch or pair issued
     * before the first finishes sends the results to the newer callback.
     */
    public ResultCallback<ProductInfoBean> deviceInfoCallback;
    public ResultCallback<ToggleState> pairCallback;

    public StatusCallback otaListener;
    public String mac = "";
    /**
     * Holds the last percentage passed to otaListener. It starts at 0, so a first progress update
     * of 0 is not reported.
     */
    public int otaPercent = 0;
    public BleRawData otaInfo;
    public DeviceSessionInfo authInfo;
    /**
     * Usable payload size per write. onMacResult sets it to the negotiated MTU minus 3, so the
     * default 20 corresponds to a 23-byte MTU.
     */
    public int mtu = 20;

    public AbsProtocolDelegate(String mac) {
        this.mac = mac;
        // Passing this as the callback routes every delayed message on this handler to
        // handleMessage below.
        handler = new Handler(Looper.getMainLooper(), this);
        authInfo = new DeviceSessionInfo();
    }

    @Override
    public boolean handleMessage(@NonNull Message msg) {
        L.d(TAG, "handleMessage() called with: msg = [" + msg.what + "]");
        // A pair timeout goes straight to pairCallback because its message has already been
        // consumed. Info and OTA timeouts go through their error helpers, which also log.
        switch (msg.what) {
            case MSG_DEVICE_INFO_TIMEOUT:
                onFetchDeviceInfoError(MSG_DEVICE_INFO_TIMEOUT, "WHAT_DEVICE_INFO_TIMEOUT");
                break;
            case MSG_DEVICE_PAIR_TIMEOUT:
                if (pairCallback != null) {
                    pairCallback.onError(MSG_DEVICE_PAIR_TIMEOUT, "WHAT_DEVICE_PAIR_TIMEOUT");
                }
                break;
            case MSG_OTA_STEP_TIMEOUT:
                onOtaError(MSG_OTA_STEP_TIMEOUT, "WHAT_OTA_PER_STEP_TIMEOUT");
                break;
            default:
                break;
        }
        // Returning false lets the Handler's own handleMessage run as well; a plain Handler does
        // nothing there.
        return false;
    }

    @Override
    public boolean supportsOta() {
        return false;
    }

    @Override
    public void setStatusListener(ConnectStateListener listener) {
        this.statusListener = listener;
    }

    @Override
    public void setDataListener(DpResponseListener listener) {
        this.dataCallback = listener;
    }

    @Override
    public void setDeviceListener(ResultListener resultListener) {
        this.deviceListener = resultListener;
    }

    @Override
    public void updateAuthInfo(String loginKey, String pairToken, String localKey) {
        // Overwrites all three keys in authInfo, including with null if null is passed.
        authInfo.pairToken = pairToken;
        authInfo.localKey = localKey;
        authInfo.loginKey = loginKey;
    }

    @Override
    public void onStateChanged(String address, String status) {
        L.d(TAG, "onStatusChanged() called with: mac = [" + address + "], state = ["
                + status + "]");
        // Reads the field once into a local, so a concurrent setStatusListener(null) cannot clear
        // it between the null check and the call.
        ConnectStateListener listener = statusListener;
        if (listener != null) {
            listener.onStateChanged(address, status);
        }
    }

    @Override
    public void startOta(BleRawData otaInfo, StatusCallback listener) {
        this.otaInfo = otaInfo;
        this.otaListener = listener;
        // Arms the 15 s step timer before reporting start. onOtaReady is then called with -1 as
        // the function id.
        handler.sendEmptyMessageDelayed(MSG_OTA_STEP_TIMEOUT, OTA_STEP_TIMEOUT_MS);
        onOtaReady(-1);
    }

    public void onOtaReady(int functionId) {
        L.d(TAG, "onOtaReady version:" + functionId);
        if (otaListener != null) {
            otaListener.onStart(functionId);
        }
    }

    public void onOtaError(int code, String msg) {
        L.e(TAG, "onOtaError() called with: code = [" + code + "], msg = ["
                + msg + "]");
        // Stopping the step timer here and in onOtaSuccess keeps a late timeout from reporting a
        // second outcome.
        handler.removeMessages(MSG_OTA_STEP_TIMEOUT);
        if (otaListener != null) {
            otaListener.onFailure(code, msg);
        }
    }

    public void onOtaSuccess(int devId) {
        handler.removeMessages(MSG_OTA_STEP_TIMEOUT);
        L.d(TAG, "onOtaSuccess: ");
        if (otaListener != null) {
            otaListener.onSuccess(devId);
        }
    }

    /**
     * Every call re-arms the 15 s timer, but otaListener only hears about changed values. For
     * example, updates 10, 10, 20 produce onProgress(10) and onProgress(20) while resetting the
     * timer three times.
     */
    public void onOtaPercentUpdate(int step) {
        L.d(TAG, "onOtaPercentUpdate: percent = " + step);
        handler.removeMessages(MSG_OTA_STEP_TIMEOUT);
        handler.sendEmptyMessageDelayed(MSG_OTA_STEP_TIMEOUT, OTA_STEP_TIMEOUT_MS);
        if (otaPercent != step) {
            otaPercent = step;
            if (otaListener != null) {
                otaListener.onProgress(step);
            }
        }
    }

    /**
     * Supplies the connect request; startConnect calls it once for each connect attempt.
     */
    public abstract BleConnectRequest createSession();

    @Override
    public void startConnect(final ResultCallback<String> callBack) {
        L.d(TAG, "startConnectAction() called.");
        this.connectCallback = callBack;
        // Passing this as the listener means the outcome arrives in onMacResult on success or
        // onResult on failure.
        BleConnectManager.getInstance().connect(createSession(), this);
    }

    @Override
    public void onMacResult(String mac, int mtu) {
        L.d(TAG, "onConnectSuccess() called with: mac = [" + mac + "]");
        // Subtracts the 3-byte ATT header from the negotiated MTU; for example, 247 gives 244
        // bytes of payload.
        this.mtu = mtu - 3;
        // The counter is keyed by the MAC given at construction, not the MAC reported in this
        // callback.
        CounterManager.getInstance().increment(this.mac);
        if (connectCallback != null) {
            connectCallback.onSuccess(mac);
        }
    }

    @Override
    public void onResult(int code, String msg) {
        L.e(TAG, "onError() called with: code = [" + code + "], msg = [" + msg + "]");
        // Connect failures reach connectCallback only through this method; no connect timeout is
        // armed in this class.
        if (connectCallback != null) {
            connectCallback.onError(code, msg);
        }
    }

    @Override
    public void disconnectBle() {
        L.i(TAG, "disconnectBleConnectAction: ");
        BleConnectManager.getInstance().disconnectBleDevice(mac);
    }

    @Override
    public int getConnectState() {
        return BleConnectManager.getInstance().getConnectState(mac);
    }

    @Override
    public void fetchDeviceInfo(ScanConfigBean scanConfigBean, ResultCallback<ProductInfoBean> callback) {
        L.i(TAG, "superFetchDeviceInfoRet: ");
        // Sends nothing itself. The result is reported only by onFetchDeviceInfoSuccess,
        // onFetchDeviceInfoError, or the 10 s timeout.
        authInfo.uuid = scanConfigBean.value;
        deviceInfoCallback = callback;
        handler.sendEmptyMessageDelayed(MSG_DEVICE_INFO_TIMEOUT, DEVICE_INFO_TIMEOUT_MS);
    }

    public void onDpResponse(int i, int i1, BLEDpResponseBean response) {
        if (dataCallback != null) {
            // Wraps the two ints and the response unchanged; nothing is built when no data
            // listener is set.
            DpResponseResult ret = new DpResponseResult(i, i1, response);
            dataCallback.onResult(ret);
        }
    }

    public void onFetchDeviceInfoError(int code, String msg) {
        L.e(TAG, "superFetchDeviceInfoRetError() called with: code = [" + code + "], msg = [" + msg + "]");
        handler.removeMessages(MSG_DEVICE_INFO_TIMEOUT);
        if (deviceInfoCallback != null) {
            deviceInfoCallback.onError(code, msg);
        }
    }

    public void onFetchDeviceInfoSuccess(DeviceInfoRep rep) {
        L.i(TAG, "superFetchDeviceInfoRetSuccess: rep " + rep);
        // The auth keys go into authInfo before the callback, so later steps on this object see
        // them.
        authInfo.newAuthKey = rep.newAuthKey;
        authInfo.srand = rep.srand;
        authInfo.authKey = rep.authKey;
        ProductInfoBean info = new ProductInfoBean();
        info.deviceVersion = rep.deviceVersion;
        info.protocolVersion = rep.protocolVersion;
        info.flag = rep.flag;
        info.isBind = rep.isBind;
        info.newAuthKey = rep.newAuthKey;
        info.hardwareVersion = rep.hardwareVersion;
        info.authKey = rep.authKey;
        info.devId = rep.devId;
        info.mcuVersion = rep.mcuVersion;
        info.mcuHardVersion = rep.mcuHardVersion;
        // The timer is cleared only after the bean is fully built, just before the callback.
        handler.removeMessages(MSG_DEVICE_INFO_TIMEOUT);
        if (deviceInfoCallback != null) {
            deviceInfoCallback.onSuccess(info);
        }
    }

    @Override
    public void pairDevice(PairParam pairParam, ResultCallback<ToggleState> callback) {
        // Stores uuid, devId and loginKey in authInfo and arms a 30 s timeout. The outcome comes
        // back through onPairDeviceSuccess or onPairDeviceError.
        authInfo.uuid = pairParam.uuid;
        authInfo.devId = pairParam.devId;
        authInfo.loginKey = pairParam.loginKey;
        pairCallback = callback;
        handler.sendEmptyMessageDelayed(MSG_DEVICE_PAIR_TIMEOUT, PAIR_TIMEOUT_MS);
    }

    public void onPairDeviceError(int i1, String s1) {
        L.e(TAG, "superPairDeviceError() called with: code = [" + i1+ "], msg = [" + s1 + "]");
        handler.removeMessages(MSG_DEVICE_PAIR_TIMEOUT);
        if (pairCallback != null) {
            pairCallback.onError(i1, s1);
        }
    }

    public void onPairDeviceSuccess(ToggleState toggleState) {
        L.d(TAG, "superPairDeviceSuccess.");
        handler.removeMessages(MSG_DEVICE_PAIR_TIMEOUT);
        if (pairCallback != null) {
            pairCallback.onSuccess(toggleState);
        }
    }

    @Override
    public void reset() {
    }

    @Override
    public void addDataTransferListener(OnBleDataTransferListener listener) {
        // Ignores null and any listener already present, judged by equals, so each listener is
        // notified once per packet.
        if (listener == null || dataTransferListeners.contains(listener)) {
            return;
        }
        dataTransferListeners.add(listener);
    }

    @Override
    public void removeDataTransferListener(OnBleDataTransferListener listener) {
        if (listener == null) {
            return;
        }
        // Removing a listener that was never added leaves the list unchanged.
        dataTransferListeners.remove(listener);
    }

    public void notifyDataReceived(byte[] value) {
        // Null or empty packets never reach listeners.
        if (value == null || value.length == 0) {
            return;
        }
        synchronized (dataTransferListeners) {
            // Listeners see a snapshot, so changes made during delivery take effect on the next
            // packet.
            List<OnBleDataTransferListener> listeners = new ArrayList<>(dataTransferListeners);
            for (OnBleDataTransferListener listener : listeners) {
                listener.onReceive(value);
            }
        }
    }

    @Override
    public int readRssi(final BleRssiListener rssiListener) {
        // The RSSI arrives asynchronously through the response object; this call does not wait for
        // it.
        BluetoothClientHolder.getInstance().getBluetoothClient().readRssi(mac, new BleReadRssiResponse() {
            public void onRssiResult(int code, Integer rssi) {
                if (rssiListener != null)
                    rssiListener.onResult(code == 0, rssi);
            }

            @Override
            public void onResponse(int code, Integer data) {
                onRssiResult(code, data);
            }
        });
        // Returns 0 at once regardless of the read outcome; the RSSI is delivered only to
        // rssiListener.
        return 0;
    }

    @Override
    public void sendRawData(byte[] data, IResultCallback callback) {
        if (callback != null) {
            // Rejects every send with an error when a callback is given; with a null callback,
            // nothing happens.
            callback.onError("error", "not support");
        }
    }

    @Override
    public void setDataChannelListener(DataChannelListener listener) {
    }

    public void sendRequest(XRequest request) {
        // The default service and characteristic UUIDs are applied together, and only when the
        // request has no service UUID set.
        if (request.getServiceUuid() == null) {
            request.setServiceUuid(BleUuids.SERVICE_1910);
            request.setCharacteristicUuid(BleUuids.CHAR_2B11);
        }
        // Tags the request with this device's MAC before it is queued.
        request.setName(mac);
        // Only state 2 sends the request. Any other state fails it right away with a
        // BleConnectionException instead of queueing it.
        if (BleConnectManager.getInstance().getConnectState(mac) == 2) {
            BleConnectManager.getInstance().sendRequest(request);
        } else {
            request.dispatchError(new BleConnectionException("connect break."));
        }
    }
}
