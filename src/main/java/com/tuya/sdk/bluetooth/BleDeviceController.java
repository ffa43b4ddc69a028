/*
 * Drives one BLE device through connection, info fetch, pairing and activation. Each step goes to
 * a protocol delegate picked from the bean's device type, and the delegate's results come back
 * through abstract hooks that a subclass implements. addController must run first: it stores the
 * bean and builds the delegate, and nearly every other method reads connection or bean. A
 * main-looper SafeHandler, with this object as its callback, is shared with the DpsCache.
 * ControllerState guards bind and unbind, and lastActionTime records the latest connect or dps
 * activity.
 */
package com.tuya.sdk.bluetooth;

import android.os.Handler;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.tuya.sdk.ble.core.bean.BLEDpResponseBean;
import com.tuya.sdk.ble.core.bean.WiFiDevInfo;
import com.tuya.sdk.ble.core.controller.bean.ControllerBean;
import com.tuya.smart.android.ble.api.BleRssiListener;
import com.tuya.smart.android.ble.api.DataChannelListener;
import com.tuya.smart.android.ble.api.OnBleDataTransferListener;
import com.tuya.smart.android.common.utils.L;
import com.tuya.smart.android.common.utils.SafeHandler;
import com.tuya.smart.sdk.api.IResultCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * BLE CONFIG DEVICE CONTROLLER
 */
public abstract class BleDeviceController implements
        BleDevice,
        Handler.Callback {
    public static final String TAG = "tyble_BleDeviceController";
    /**
     * Keys read from the caller's maps by the activation and multi-packet methods; ssid, pwd,
     * token, mac, region and env are also the keys of the string maps handed to the delegate.
     */
    public static final String KEY_SSID = "ssid";
    public static final String KEY_PWD = "pwd";
    public static final String KEY_TOKEN = "token";
    public static final String KEY_MAC = "mac";
    public static final String KEY_REGION = "region";
    public static final String KEY_ENV = "env";
    public static final String KEY_PACKET_MAX_SIZE = "packetMaxSize";

    public ControllerState state;  // 链接状态
    public ControllerBean bean;

    public BleProtocol connection; // BLE协议代理
    public BleDeviceBusiness session;

    /**
     * Messages on this handler reach this controller's handleMessage on the main thread; the same
     * handler is passed to the DpsCache in the constructor.
     */
    public SafeHandler handler = new SafeHandler(Looper.getMainLooper(), this);
    /**
     * Wall-clock milliseconds, stamped when startConnect begins, when either connect callback
     * fires, and after a dps send that passes validation; zero until then, and returned by
     * getStartTime.
     */
    public long lastActionTime = 0;
    public DpsCache activator;
    /**
     * -1 until a type-2 device event carries an integer payload; startConnect puts it back to -1
     * each time.
     */
    public int lastStatus = -1;

    /**
     * The delegate is not built here, so connection stays null until addController runs.
     */
    public BleDeviceController() {
        state = new ControllerState();
        session = new BleDeviceBusiness();
        activator = new DpsCache(handler);
    }

    /**
     * Builds the delegate only once, so a later call keeps the existing one even if the device
     * type has changed. Example: type 403 selects the P4 delegate, while type 101 falls through to
     * the P2 default.
     */
    private void initConnection() {
        if (connection != null) {
            return;
        }
        switch (bean.deviceType) {
            case 100:
                connection = new P1NormalDelegate(new DeviceContext(bean.address, bean.autoConnect));
                break;
            case 102:
                connection = new P1SecurityDelegate(new DeviceContext(bean.address, bean.autoConnect));
                break;
            case 400:
            case 403:
            case 404:
                connection = new P4SecurityProtocolDelegate(new DeviceContext(bean.address, bean.autoConnect));
                break;
            default:
                connection = new P2SecurityDelegate(new DeviceContext(bean.address, bean.autoConnect));
        }
        // Every delegate gets the same four listeners, which forward into the abstract hooks.
        connection.setStatusListener(connectStatusListener);
        connection.setDpResponseListener(dpsReceiveListener);
        connection.setDeviceCallback(deviceRequestListener);
        connection.setBleEventListener(activatorStatusListener);
    }

    public final StatusListener connectStatusListener = new StatusListener() {
        @Override
        public void onStatusChanged(String devId, String status) {
            L.d(TAG, "onBleConnectStatusChangeListener state:" + status);
            BleDeviceController.this.onConnectStatusChanged(devId, status);
        }
    };

    public final DpResultListener dpsReceiveListener = new DpResultListener() {
        @Override
        public void onDpResult(DpResponse dpResponse) {
            L.d(TAG, "onBleDpsReceiveListener dps:" + JSON.toJSONString(dpResponse));
            onDpsReceived(dpResponse);
        }
    };

    /**
     * Event types 0 and 1 go to onDeviceRequest; type 2 carries a number that is stored in
     * lastStatus and passed to the cache as its report mode; any other type is logged and dropped.
     */
    public final ResultListener deviceRequestListener = new ResultListener() {
        @Override
        public void onResult(MeshResultHolder deviceEvent) {
            L.d(TAG, "onBleDeviceRequestListener dps:" + JSON.toJSONString(deviceEvent));
            switch (deviceEvent.getType()) {
                case 0:
                case 1:
                    onDeviceRequest(deviceEvent);
                    break;
                case 2:
                    // If the payload is not an integer string (null becomes "null"), parseInt
                    // throws, the stack trace is printed, and lastStatus and the report mode keep
                    // their old values.
                    try {
                        lastStatus = Integer.parseInt(String.valueOf(deviceEvent.getPayload()));
                        activator.setReportMode(lastStatus);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
            }
        }
    };

    public final ValueCallback activatorStatusListener = new ValueCallback() {
        @Override
        public void onCode(int code) {
            L.d(TAG, "onActivatorStatusListener type:" + code);
            // The delegate learns whether the state is activating before the subclass hook handles
            // the code.
            connection.onLinkChanged(state.isActivating());
            onActivatorStatus(code);
        }
    };


    @Override
    public void addController(ControllerBean controllerBean) {
        bean = controllerBean;
        initConnection();
    }

    @Override
    public void updateController(ControllerBean controllerBean) {
        // Only the fields named in updateFields are merged into the stored bean; the delegate is
        // not rebuilt, so it keeps the device type it was built with.
        WiFiBeanMapper.mergeFields(bean, controllerBean, controllerBean.updateFields);
    }

    @Override
    public void disconnect2() {
    }

    @Override
    public void close() {
    }

    @Override
    public String getDeviceId() {
        return null;
    }

    @Override
    public void startActivator(boolean pairing, boolean needRegister, String groupDevId, int pairAlgorithm, String pairingKey, String cipherText, String registerMac, String registerToken, String registerUuid, boolean homeOption, boolean beaconOption, Map<String, Object> extra) {

    }

    @Override
    public void removeConnectListener(ConfigListener configListener) {
    }

    @Override
    public long getStartTime() {
        return lastActionTime;
    }

    @Override
    public void clearCache() {
        activator.flushVirtualDevCache();
    }

    @Override
    public void setDataChannelListener(DataChannelListener listener) {
        connection.startDataChannel(listener);
    }

    @Override
    public void sendData(String tag, int action, DataChannelListener listener) {
        connection.openDataChannel(tag, action, listener);
    }

    @Override
    public void open() {
        connection.reset();
    }

    @Override
    public int requestRssi(BleRssiListener rssiListener) {
        return connection.readRssi2(rssiListener);
    }

    @Override
    public BLEDpResponseBean getDpResponse() {
        return activator.getResponseBean();
    }

    @Override
    public void addDataTransferListener(OnBleDataTransferListener listener) {
        connection.addDataListener(listener);
    }

    @Override
    public void removeDataTransferListener(OnBleDataTransferListener listener) {
        connection.removeDataListener(listener);
    }

    /**
     * Null or empty data fails with code "error" and never reaches the delegate; a null callback
     * is allowed here.
     */
    @Override
    public void writeBytes(byte[] data, IResultCallback callback) {
        if (data == null || data.length == 0) {
            if (callback != null) {
                callback.onError("error", "data is empty");
            }
            return;
        }
        connection.sendRawData(data, callback);
    }

    @Override
    public String getUuid2() {
        return bean.devId;
    }

    @Override
    public String getUuid() {
        return bean.uuid;
    }

    @Override
    public int getState() {
        return bean.deviceType;
    }

    /**
     * While connected, pairing or finished, this returns without calling the callback at all, so a
     * caller must not wait on it; in any other state the request goes to the delegate.
     */
    public void unbindDevice(ResultCallback<Boolean> callback) {
        if (state.isConnected() || state.isPairing() || state.isFinished()) {
            return;
        }
        connection.unbindDevice(callback);
    }

    /**
     * Uses the same state guard as unbindDevice, and forwards to the delegate's resetDevice.
     */
    public void bindDevice(ResultCallback<Boolean> callback) {
        if (state.isConnected() || state.isPairing() || state.isFinished()) {
            return;
        }
        connection.resetDevice(callback);
    }

    /**
     * Stamps the time and clears lastStatus before connecting; each outcome stamps the time again,
     * then calls onError2 or onConnectSuccess.
     */
    public void startConnect() {
        lastActionTime = System.currentTimeMillis();
        lastStatus = -1;
        connection.startConnect(new ResultCallback<String>() {
            @Override
            public void onError(int code, String error) {
                L.d(TAG, "startConnectAction connectDevice onError code:" + code + ", msg:" + error);
                lastActionTime = System.currentTimeMillis();
                onError2(code, error);
            }

            @Override
            public void onSuccess(String r) {
                L.d(TAG, "startConnectAction connectDevice onSuccess data:" + r);
                lastActionTime = System.currentTimeMillis();
                onConnectSuccess(r);
            }
        });
    }

    public void fetchDeviceInfo(String productId) {
        // Device auth (the cloud's auth key, and its random as the IV) is set only when the
        // protocol supports it and the state is pairing or activating. The fetch itself always runs.
        if (connection.isSupported()) {
            if (state.isPairing() || state.isActivating()) {
                connection.setDeviceAuth(bean.loginKey, bean.serverAuthKey, productId);
            }
        }
        // The request carries the bean's uuid and whether the state was connecting at the moment
        // of the call; the result goes to onDeviceInfoFetched or onFetchDeviceInfoError.
        FetchDeviceInfoParam params2 = new FetchDeviceInfoParam();
        params2.connecting = state.isConnecting();
        params2.uuid = bean.uuid;
        connection.fetchDeviceInfo(params2, new ResultCallback<DeviceInfo>() {
            @Override
            public void onError(int code, String error) {
                L.d(TAG, "fetchDeviceInfoRet onError code:" + code + ", msg:" + error);
                onFetchDeviceInfoError(code, error);
            }

            @Override
            public void onSuccess(DeviceInfo data) {
                L.d(TAG, "fetchDeviceInfoRet onSuccess");
                onDeviceInfoFetched(data);
            }
        });
    }

    public void pairDevice(PairParam param) {
        // Both outcomes are logged and then handed to onPairResult or onPairError.
        connection.pairDevice2(param, new ResultCallback<PairResult>() {
            @Override
            public void onError(int errorCode, String error) {
                L.e(TAG, "pairDevice bind fail, code:" + errorCode + ", msg:" + error);
                onPairError(errorCode, error);
            }

            @Override
            public void onSuccess(PairResult data) {
                L.d(TAG, "pairDevice onSuccess data:" + JSON.toJSONString(data));
                onPairResult(data);
            }
        });
    }

    public void syncDeviceAllDps() {
        // The outcome is only logged; nothing else is told whether the sync succeeded.
        connection.syncAllDps(new ResultCallback<String>() {
            @Override
            public void onError(int errorCode, String errorMsg) {
                L.e(TAG, "syncDeviceAllDps: code:" + errorCode + ", msg:" + errorMsg);
            }

            @Override
            public void onSuccess(String data) {
                L.d(TAG, "syncDeviceAllDps:, data = " + data);
            }
        });
    }

    /**
     * token, ssid and pwd must each be present and non-null, checked in that order. The first one
     * missing fails with 205202 PARAM_ERROR, and nothing is sent. mac is optional. Values are
     * converted with toString, so an Integer token 123 is sent as "123".
     */
    public void startTokenActivate(Map<String, Object> data, ResultCallback<Boolean> callback) {
        Object token = null;
        // The assignment inside the condition captures the value: the empty branch means the key
        // is present, and the else branch rejects the call.
        if (data.containsKey(KEY_TOKEN) && (token = data.get(KEY_TOKEN)) != null) {
            ;
        } else {
            if (callback != null) {
                callback.onError(205202, "PARAM_ERROR");
            }
            return;
        }
        Object ssid = null;
        if (data.containsKey(KEY_SSID) && (ssid = data.get(KEY_SSID)) != null) {
            ;
        } else {
            if (callback != null) {
                callback.onError(205202, "PARAM_ERROR");
            }
            return;
        }
        Object pwd = null;
        if (data.containsKey(KEY_PWD) && (pwd = data.get(KEY_PWD)) != null) {
            ;
        } else {
            if (callback != null) {
                callback.onError(205202, "PARAM_ERROR");
            }
            return;
        }
        Map<String, String> params = new HashMap<String, String>();
        params.put(KEY_TOKEN, token.toString());
        params.put(KEY_SSID, ssid.toString());
        params.put(KEY_PWD, pwd.toString());
        Object mac = null;
        if (data.containsKey(KEY_MAC) && (mac = data.get(KEY_MAC)) != null) {
            params.put(KEY_MAC, mac.toString());
        }
        connection.sendActivateInfo(params, callback);
    }

    /**
     * All four of ssid, pwd, region and env are required, in that order, and each missing one
     * fails with 205202 before anything is sent; this method has no optional key.
     */
    public void startWifiActivate(Map<String, Object> data, ResultCallback<Boolean> callback) {
        Object ssid = null;
        if (data.containsKey(KEY_SSID) && (ssid = data.get(KEY_SSID)) != null) {
            ;
        } else {
            if (callback != null) {
                callback.onError(205202, "PARAM_ERROR");
            }
            return;
        }
        Object pwd = null;
        if (data.containsKey(KEY_PWD) && (pwd = data.get(KEY_PWD)) != null) {
            ;
        } else {
            if (callback != null) {
                callback.onError(205202, "PARAM_ERROR");
            }
            return;
        }
        Object region = null;
        if (data.containsKey(KEY_REGION) && (region = data.get(KEY_REGION)) != null) {
            ;
        } else {
            if (callback != null) {
                callback.onError(205202, "PARAM_ERROR");
            }
            return;
        }
        Object env = null;
        if (data.containsKey(KEY_ENV) && (env = data.get(KEY_ENV)) != null) {
            ;
        } else {
            if (callback != null) {
                callback.onError(205202, "PARAM_ERROR");
            }
            return;
        }
        HashMap<String, String> params = new HashMap<String, String>();
        params.put(KEY_SSID, ssid.toString());
        params.put(KEY_PWD, pwd.toString());
        params.put(KEY_REGION, region.toString());
        params.put(KEY_ENV, env.toString());
        connection.sendWifiInfo(params, callback);
    }

    /**
     * packetMaxSize must pass isValid and parse to a positive integer: "20" is accepted, while "0"
     * or "-5" fail with 205202. A string that is not an integer makes parseInt throw
     * NumberFormatException, which is not caught here. The key is then removed from the caller's
     * own map, and the remaining entries are sent as the payload. Example: {packetMaxSize: "20",
     * a: 1} sends {a: 1} with size 20.
     */
    public void sendMultiPacket(Map<String, Object> data, ResultCallback<Boolean> callback) {
        int packetMaxSize = 0;
        Object packetMaxSizeObj = data.get(KEY_PACKET_MAX_SIZE);
        if (WiFiBeanMapper.isValid(packetMaxSizeObj)) {
            packetMaxSize = Integer.parseInt(packetMaxSizeObj.toString());
            if (packetMaxSize <= 0) {
                if (callback != null) {
                    callback.onError(205202, "PARAM_ERROR");
                }
                return;
            }
            data.remove(KEY_PACKET_MAX_SIZE);
        } else {
            if (callback != null) {
                callback.onError(205202, "PARAM_ERROR");
            }
            return;
        }
        connection.sendDeviceActivatedInfo(data, packetMaxSize, callback);
    }

    /**
     * The map is passed to sendZigBeeActivateInfo unchanged and without any check.
     */
    public void sendDpsByMap(Map<String, Object> data, ResultCallback<Boolean> callback) {
        connection.sendZigBeeActivateInfo(data, callback);
    }

    /**
     * Takes no device data; it only forwards the callback to sendZigBeeOldActivateInfo.
     */
    public void getOnlineStatus(ResultCallback<Boolean> callback) {
        connection.sendZigBeeOldActivateInfo(callback);
    }

    public void getWifiDevInfo(ResultCallback<WiFiDevInfo> callback) {
        connection.fetchWifiDevInfo(callback);
    }

    /**
     * Each string id is parsed to an integer. A non-numeric id ends the loop, keeps the ids before
     * it, and the request still goes out. Example: ["1","x","3"] requests [1]. A null or empty
     * list requests an empty list.
     */
    public void requestDpIds(List<String> dpIds, ResultCallback<Boolean> callback) {
        List<Integer> dpIdsInt = new ArrayList<Integer>();
        try {
            if (null != dpIds && dpIds.size() > 0) {
                for (String dpId : dpIds) {
                    dpIdsInt.add(Integer.valueOf(dpId));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        DpRequestBuilder.DpIds ids = new DpRequestBuilder.DpIds();
        ids.dpIds = dpIdsInt;
        connection.requestDpIds(ids, callback);
    }

    /**
     * Sends only when the parse gives non-null ids, types and packages and at least one id;
     * lastActionTime is stamped only in that case. Otherwise the problem is logged, written to
     * BleLogger, and the call fails with 205223 DPS_INVALID.
     */
    public void sendDps2(String dpId, String dpValue, ResultCallback<Boolean> callback) {
        DpRequestBuilder.ParsedDps parsedDps = DpRequestBuilder.parseDpsRequest(dpId, dpValue);
        List<Integer> dpIdList = parsedDps.dpIds;
        if (null != dpIdList && null != parsedDps.dpTypes && null != parsedDps.dpPackages && dpIdList.size() != 0) {
            connection.sendDps(parsedDps, callback);
            lastActionTime = System.currentTimeMillis();
            return;
        }
        L.e(TAG, "sendDps dpIdList is empty");
        logPublishError("[publish]no dps or dps is invalid");
        if (callback != null) {
            callback.onError(205223, "DPS_INVALID");
        }
    }

    /**
     * Copies the fetched values onto the bean. The device's id goes into oldDevId, so bean.devId,
     * which getUuid2 returns, stays as it was.
     */
    public void applyDeviceInfo(DeviceInfo info) {
        bean.dv = info.deviceVersion;
        bean.pv = info.protocolVersion;
        bean.authKey = info.authKey;
        bean.oldDevId = info.devId;
        bean.mv = info.mcuVersion;
        bean.newAuthKey = info.newAuthKey;
        bean.needBeaconKey = info.needBeaconKey;
        bean.plugPlayFlag = info.plugPlayFlag;
        bean.zigbeeMac = info.zigbeeMac;
    }

    /**
     * Checks only the delegate's connect status against 2 and does not read ControllerState.
     */
    public boolean isConnected2() {
        return connection.getConnectStatus() == 2;
    }

    /**
     * Each message is written to BleLogger together with the bean's address.
     */
    public void logPublishError(String msg) {
        BleLogger.INSTANCE.logBle(bean.address, msg);
    }

    public void closeConnection() {
        connection.disconnect();
    }

    /**
     * Called from the four delegate listeners declared above.
     */
    public abstract void onConnectStatusChanged(String devId, String status);
    public abstract void onDpsReceived(DpResponse dpResponse);
    public abstract void onDeviceRequest(MeshResultHolder deviceEvent);
    public abstract void onActivatorStatus(int type);

    /**
     * Called from the callbacks that pairDevice and fetchDeviceInfo register.
     */
    public abstract void onPairError(int errorCode, String error);
    public abstract void onPairResult(PairResult data);
    public abstract void onFetchDeviceInfoError(int code, String error);
    public abstract void onDeviceInfoFetched(DeviceInfo data);

    /**
     * Called from the connect callback that startConnect registers.
     */
    public abstract void onError2(int code, String error);
    public abstract void onConnectSuccess(String r);

}
