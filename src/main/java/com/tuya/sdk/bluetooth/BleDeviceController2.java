/*
 * Drives one BLE device through three connection flows and reports the outcome to registered
 * listeners. release() starts activation, stopScan() starts a reconnect, and startPairing() starts
 * a pre-connect. Each flow sets the shared state, and connectToGatt arms timeout message 111 and
 * then connects. The overridden callbacks carry the flow onward: onConnectSuccess fetches the auth
 * key or the device info, onDeviceInfoFetched registers and activates in the cloud or pairs
 * directly, and onPairResult completes it. Every failure ends in handleError, which disconnects,
 * removes a half-activated cloud device and notifies the three listener lists; OTA upgrades and
 * command dispatch also run through here.
 */
package com.tuya.sdk.bluetooth;

import android.os.Message;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.tuya.sdk.ble.core.analysis.BleConfigStatHelper;
import com.tuya.sdk.ble.core.analysis.BleConnectStatHelper;
import com.tuya.sdk.ble.core.bean.BLEActiveBean;
import com.tuya.sdk.ble.core.bean.BLERegisterBean;
import com.tuya.sdk.ble.core.bean.WiFiDevInfo;
import com.tuya.sdk.ble.core.business.ModuleBusiness;
import com.tuya.sdk.ble.core.connect.bean.AuthKeyBean;
import com.tuya.sdk.ble.core.controller.bean.ControllerBean;
import com.tuya.sdk.ble.core.open.TuyaBleManager;
import com.tuya.sdk.ble.core.utils.DataKV;
import com.tuya.sdk.blelib.utils.StringUtils;
import com.tuya.smart.android.ble.api.BleWiFiDeviceBean;
import com.tuya.smart.android.ble.api.ConfigErrorBean;
import com.tuya.smart.android.ble.api.OnBleUpgradeListener;
import com.tuya.smart.android.common.utils.L;
import com.tuya.smart.android.common.utils.MD5Util;
import com.tuya.smart.android.mvp.bean.Result;
import com.tuya.smart.android.network.Business;
import com.tuya.smart.android.network.http.BusinessResponse;
import com.tuya.smart.sdk.api.IResultCallback;
import com.tuya.smart.sdk.api.ITuyaDataCallback;
import com.tuya.smart.sdk.bean.DeviceBean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Overrides the base controller's callbacks and entry points. Every notification loop copies its
 * listener list before iterating, so a listener may add or remove itself from inside its callback.
 */
public class BleDeviceController2 extends BleDeviceController {

    /**
     * Fallback connect timeout of 60000 ms (60 s), used when bean.params gives no usable "timeout"
     * value.
     */
    public static final long CONNECT_TIMEOUT_MS = 60000L;

    public static final String TAG2 = "tyble_BleDeviceController";
    /**
     * 列表监听
     */
    public final List<ConfigListener> deviceListeners = new CopyOnWriteArrayList<>();
    /**
     * Config listeners get onSuccess with the zigbee MAC after a pre-connect, onError with code,
     * message and configError on failure, and code 205224 "CONNECT_BREAK" on disconnect.
     */
    public final List<ActivatorCallback> configListeners = new CopyOnWriteArrayList<>();
    /**
     * Status listeners get the raw integer codes passed to onActivatorStatus and nothing else.
     */
    public final List<ValueCallback> statusListeners = new CopyOnWriteArrayList<>();
    /**
     * Key in bean.params whose value is read as a number of seconds; getTimeoutMillis converts it
     * to milliseconds.
     */
    public static final String PARAM_TIMEOUT = "timeout";
    /**
     * Allows only one sendActivateInfo multi-packet send at a time. Both result callbacks clear
     * it, so it is released on success and on error alike.
     */
    public final AtomicBoolean sendingActivateInfo = new AtomicBoolean(false);
    /**
     * Type codes 1001 to 1005 are routed by requestDp, and CMD_WIFI_INFO (2001) by sendDpCommand;
     * any other code is ignored there.
     */
    public static final int CMD_ACTIVATE_SEND = 1001;
    public static final int CMD_ACTIVATE_ALT = 1002;
    public static final int CMD_REGISTER = 1003;
    public static final int CMD_ACTIVATE = 1004;
    public static final int CMD_UNBIND = 1005;
    public static final int CMD_WIFI_INFO = 2001;
    //zigbee配网时，网关mac
    public static final String KEY_ZIGBEE_MAC = "ZIG_BEE_MAC";
    /**
     * True only between a successful cloud activation and a successful pair. During that window
     * handleError removes the freshly activated device from the cloud; connectToGatt and
     * onPairResult clear it.
     */
    public boolean needUnbind = false;
    /**
     * Holds the server's refusal details (error code, message, name, icon) for the next
     * notifyConfigError, which passes it to every listener and then resets it to null.
     */
    public ConfigErrorBean configError = null;
    /**
     * Non-null from upgradeDevice until either OTA callback finishes; pairDevice and
     * notifyDisconnect3 test it to detect an upgrade in progress.
     */
    public OtaHelper otaHelper;

    /**
     * Precondition shared by release() and stopScan(). It rejects an empty address and any flow
     * that is running or, for a pre-connect, already finished. Unlike startPairing, it only logs
     * and does not notify listeners.
     */
    private boolean canConnect() {
        if (TextUtils.isEmpty(bean.address)) {
            L.e(TAG2, "[checkConnectStatus] address is empty.");
            return false;
        }
        if (state.isActivating()) {
            L.i(TAG2, "[checkConnectStatus] already for STATUS_ACTIVATOR_ING");
            return false;
        }
        if (state.isPairing() || state.isFinished()) {
            L.i(TAG2, "[checkConnectStatus] already for STATUS_PRE_CONNECT_ING");
            return false;
        }
        if (state.isConnecting()) {
            L.i(TAG2, "[checkConnectStatus] already for STATUS_CONNECT_ING");
            return false;
        }
        return true;
    }

    /**
     * Maps the Boolean result to the void callback: true gives onSuccess, false gives 205222
     * "DEVICE_RECEIVE_ERROR", and errors pass through unchanged. A null callback is allowed. The
     * next four helpers follow the same mapping over different base-class sends.
     */
    private void sendMapCommand(Map<String, Object> dps, VoidCallback callback) {
        startTokenActivate(dps, new ResultCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean o) {
                if (callback != null) {
                    if (o) {
                        callback.onSuccess();
                    } else {
                        callback.onError(205222, "DEVICE_RECEIVE_ERROR");
                    }
                }
            }

            @Override
            public void onError(int code, String error) {
                if (callback != null) {
                    callback.onError(code, error);
                }
            }
        });
    }

    /**
     * Same result mapping as sendMapCommand, but the map is sent through startWifiActivate.
     */
    private void sendMapCommandAlt(Map<String, Object> dps, VoidCallback callback) {
        startWifiActivate(dps, new ResultCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean o) {
                if (callback != null) {
                    if (o) {
                        callback.onSuccess();
                    } else {
                        callback.onError(205222, "DEVICE_RECEIVE_ERROR");
                    }
                }
            }

            @Override
            public void onError(int code, String error) {
                if (callback != null) {
                    callback.onError(code, error);
                }
            }
        });
    }

    /**
     * Same result mapping, wrapped in the sendingActivateInfo guard.
     */
    private void sendActivateInfo(Map<String, Object> dps, VoidCallback callback) {
        // A second call while the first is still pending fails at once with 205225
        // "SENDING_DEV_ACTIVATE_INFO" and sends nothing.
        if (!sendingActivateInfo.compareAndSet(false, true)) {
            callback.onError(205225, "SENDING_DEV_ACTIVATE_INFO");
            return;
        }
        sendMultiPacket(dps, new ResultCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean o) {
                sendingActivateInfo.set(false);
                if (callback != null) {
                    if (o) {
                        callback.onSuccess();
                    } else {
                        callback.onError(205222, "DEVICE_RECEIVE_ERROR");
                    }
                }

            }

            @Override
            public void onError(int code, String error) {
                sendingActivateInfo.set(false);
                if (callback != null) {
                    callback.onError(code, error);
                }
            }
        });
    }

    /**
     * Same result mapping, with the map sent through sendDpsByMap.
     */
    private void sendMapCommandRetry(Map<String, Object> dps, VoidCallback callback) {
        sendDpsByMap(dps, new ResultCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean o) {
                if (callback != null) {
                    if (o) {
                        callback.onSuccess();
                    } else {
                        callback.onError(205222, "DEVICE_RECEIVE_ERROR");
                    }
                }
            }

            @Override
            public void onError(int code, String error) {
                if (callback != null) {
                    callback.onError(code, error);
                }
            }
        });
    }

    /**
     * Sends nothing from the caller; it asks for the online status and maps a false answer to
     * 205222.
     */
    private void sendEmptyCommand(VoidCallback callback) {
        getOnlineStatus(new ResultCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean o) {
                if (callback != null) {
                    if (o) {
                        callback.onSuccess();
                    } else {
                        callback.onError(205222, "DEVICE_RECEIVE_ERROR");
                    }
                }
            }

            @Override
            public void onError(int code, String error) {
                if (callback != null) {
                    callback.onError(code, error);
                }
            }
        });
    }

    /**
     * Copies the device's WiFi info into the public bean, then adds an auth key derived from
     * bean.authKey and the needBeaconKey flag.
     */
    private void fetchWiFiDevInfo(ObjectCallback callback) {
        getWifiDevInfo(new ResultCallback<WiFiDevInfo>() {
            @Override
            public void onSuccess(WiFiDevInfo o) {
                if (callback != null) {
                    BleWiFiDeviceBean bleWiFiDeviceBean = new BleWiFiDeviceBean();
                    WiFiBeanMapper.copy(o, bleWiFiDeviceBean);
                    // With the newer key scheme, the key is cut to its first 32 characters: a
                    // 40-character key yields its first 32, and a 20-character key is used whole.
                    // Otherwise the key is replaced by its MD5 in the 16-value Base64 form.
                    if (bean.newAuthKey) {
                        String mEncryptedAuthKeyForWiFiBle;
                        if (bean.authKey.length() > 32) {
                            mEncryptedAuthKeyForWiFiBle = bean.authKey.substring(0, 32);
                        } else {
                            mEncryptedAuthKeyForWiFiBle = bean.authKey;
                        }
                        bleWiFiDeviceBean.encryptedAuthKey = mEncryptedAuthKeyForWiFiBle;
                    } else {
                        // 初始md5以后的值
                        bleWiFiDeviceBean.encryptedAuthKey = MD5Util.md5AsBase64For16(bean.authKey);
                    }
                    bleWiFiDeviceBean.needBeaconKey = bean.needBeaconKey;
                    callback.onSuccess(bleWiFiDeviceBean);
                }
            }

            @Override
            public void onError(int code, String error) {
                if (callback != null) {
                    callback.onError(code, error);
                }
            }
        });
    }

    /**
     * The steps run in order: tell listeners CONNECTING, clear needUnbind left from a previous
     * try, arm message 111, then connect. Because the timer is armed before startConnect, a
     * connect that never calls back still ends in handleMessage. For example, params timeout "30"
     * gives 30000 ms and a missing value gives 60000 ms.
     */
    private void connectToGatt() {
        notifyStatus("CONNECTING");
        logPublishError("connectToGatt: ");
        needUnbind = false;
        Long timeout = getTimeoutMillis();
        if (null == timeout) {
            timeout = CONNECT_TIMEOUT_MS;
        }
        handler.sendEmptyMessageDelayed(111, timeout);
        startConnect();
    }

    /**
     * Used in the activation and pre-connect flows. It fetches the server auth key for bean.uuid,
     * stores it, and continues with fetchDeviceInfo using the random value the server returned.
     */
    private void fetchAuthKey() {
        session.getAuthKey(bean.uuid, new Business.ResultListener<AuthKeyBean>() {

            @Override
            public void onFailure(BusinessResponse businessResponse, AuthKeyBean authKeyBean, String s) {
                L.d(TAG2, "onFailure() called with: businessResponse = ["
                        + businessResponse.getErrorCode() + "], s = ["
                        + businessResponse.getErrorMsg() + "]");
                // Clears any server key from an earlier attempt, then fails with code 110 and the
                // server's error code as the message.
                bean.serverAuthKey = "";
                handleError(110, businessResponse.getErrorCode());
                logPublishError("[getAuthKey]onFailure() called with: businessResponse = ["
                        + businessResponse.getErrorCode() + "], s = ["
                        + businessResponse.getErrorMsg() + "]");
            }

            @Override
            public void onSuccess(BusinessResponse businessResponse, AuthKeyBean authKeyBean, String s) {
                L.d(TAG2, "onSuccess() called with: businessResponse = ["
                        + businessResponse + "], s = ["
                        + authKeyBean + "], s2 = ["
                        + s + "]");
                logPublishError("onSuccess() called with: businessResponse = ["
                        + businessResponse + "], s = ["
                        + authKeyBean + "], s2 = ["
                        + s + "]");
                // 取消配网
                if (!isPaired()) {
                    // The flow was cancelled (the state is no longer activating, connecting or
                    // pairing), so the late response is dropped without any callback.
                    return;
                }
                // The server can refuse inside a successful response. Its details go into
                // configError, with devId falling back to the uuid. GUEST_NOT_SUPPORT_STRONG_BIND
                // becomes code 124 and anything else 114, and reportErrorCode then delivers
                // configError to listeners.
                if (!TextUtils.isEmpty(authKeyBean.getErrorCode())) {
                    configError = new ConfigErrorBean();
                    configError.devId = TextUtils.isEmpty(authKeyBean.getDevId()) ? bean.uuid : authKeyBean.getDevId();
                    configError.errorCode = authKeyBean.getErrorCode();
                    configError.errorMsg = authKeyBean.getErrorMsg();
                    configError.iconUrl = authKeyBean.getIconUrl();
                    configError.name = authKeyBean.getName();
                    if (TextUtils.equals("GUEST_NOT_SUPPORT_STRONG_BIND", authKeyBean.getErrorCode())) {
                        reportErrorCode(124);
                    } else {
                        reportErrorCode(114);
                    }
                    return;
                }
                // 保存服务端authKey
                bean.serverAuthKey = authKeyBean.encryptedAuthKey;
                // 获取deviceInfo
                fetchDeviceInfo(authKeyBean.random);
            }
        });
    }

    /**
     * Picks one of three paths. A stored oldDevId is reused and activated directly. A shared
     * device with the force flag skips registration. Otherwise the device is registered in the
     * cloud first and its new devId is activated.
     */
    private void registerDevice(boolean isForce, boolean security) {
        // 如果有oldDevId 直接设备激活
        if (!TextUtils.isEmpty(bean.oldDevId)) {
            // recover devId
            bean.devId = bean.oldDevId;
            activateDevice(isForce, security);
            return;
        }

        // Here bean.devId keeps whatever value it already holds, and activation is forced with
        // isForce true.
        if (bean.isShare && isForce) {
            activateDevice(true, security);
            return;
        }
        // The failure reports code 103 with the server error code. On success the response is
        // dropped if the flow was cancelled; otherwise the new devId is stored before activating.
        session.registerDevice(bean.newAuthKey, bean.uuid, bean.authKey, bean.productId, bean.address, new Business.ResultListener<BLERegisterBean>() {
            @Override
            public void onFailure(BusinessResponse bizResponse, BLERegisterBean regBean, String apiName) {
                L.e(TAG2, "error msg " + bizResponse.getErrorMsg());
                logPublishError("[register]error msg " + bizResponse.getErrorMsg());
                handleError(103, bizResponse.getErrorCode());
            }

            @Override
            public void onSuccess(BusinessResponse bizResponse, BLERegisterBean regBean, String apiName) {
                L.i(TAG2, "onSuccess: mVirtualDevId = " + regBean.getDevId());
                logPublishError("[register]onSuccess devId =  " + regBean.getDevId());
                if (!isPaired()) {
                    // 取消配网
                    return;
                }
                bean.devId = regBean.getDevId();
                activateDevice(isForce, security);
            }

        });

    }

    /**
     * Activates bean.devId in the cloud with the firmware versions and flags, then queries the
     * device and pairs over BLE. It clears configError first so an old refusal is not reported
     * with a new error.
     */
    private void activateDevice(boolean isForce, boolean security) {
        L.i(TAG2, "active() called " +
                "mVirtualDevId = " + bean.devId +
                ",productId = " + bean.productId);
        configError = null;

        session.activateDevice(bean.newAuthKey, bean.devId, bean.authKey, bean.productId, bean.pv, bean.dv, bean.mv, bean.isShare, security, new Business.ResultListener<BLEActiveBean>() {

                    @Override
                    public void onFailure(BusinessResponse bizResponse, BLEActiveBean regBean, String apiName) {
                        L.e(TAG2, "error code = " + bizResponse.getErrorCode() + "msg = " + bizResponse.getErrorMsg());
                        logPublishError("[active]error msg " + bizResponse.getErrorMsg());
                        // A stale reused id (NOT_EXISTS or DEVICE_HAS_RESET_FACTORY) triggers a
                        // fresh registration. oldDevId is emptied first, so this retry happens at
                        // most once; a second such failure falls through to code 105.
                        if (TextUtils.equals(bizResponse.getErrorCode(), "NOT_EXISTS") ||
                                TextUtils.equals(bizResponse.getErrorCode(), "DEVICE_HAS_RESET_FACTORY")) {
                            if (!TextUtils.isEmpty(bean.oldDevId)) {
                                bean.oldDevId = "";
                                registerDevice(isForce, security);
                                return;
                            }

                        }

                        handleError(105, bizResponse.getErrorCode());
                    }

                    @Override
                    public void onSuccess(BusinessResponse bizResponse, BLEActiveBean regBean, String apiName) {
                        L.d(TAG2, "activateDevice onSuccess devId:" + regBean.getDevId());
                        // 取消配网
                        if (!isPaired()) {
                            return;
                        }
                        // 激活失败
                        if (!TextUtils.isEmpty(regBean.getErrorCode())) {
                            configError = new ConfigErrorBean();
                            configError.devId = TextUtils.isEmpty(regBean.getDevId()) ? bean.uuid : regBean.getDevId();
                            configError.errorCode = regBean.getErrorCode();
                            configError.errorMsg = regBean.getErrorMsg();
                            configError.iconUrl = regBean.getIconUrl();
                            configError.name = regBean.getName();
                            if (TextUtils.equals("GUEST_NOT_SUPPORT_STRONG_BIND", regBean.getErrorCode())) {
                                reportErrorCode(124);
                            } else {
                                reportErrorCode(114);
                            }
                            return;
                        }

                        // The login key kept for the BLE pairing is the first six characters of
                        // the returned local key.
                        String loginKey = regBean.getLocalKey().substring(0, 6);
                        logPublishError("[active] active mLoginKey received");
                        bean.loginKey = loginKey;
                        // From here a later failure also undoes the cloud activation through
                        // unbindIfNeeded.
                        needUnbind = true;

                        MeshLogReporter.reportDevice(bean.devId);

                        // The security flag is passed on as needBeaconKey, together with the
                        // beacon key from the server.
                        queryAndActivate(security, regBean.getBeaconKey());
                    }
                }

        );
    }

    /**
     * Looks up the cloud record to take its name when there is one, publishes the device-added
     * event for the current home, then starts the BLE pair. A failed lookup reports 116;
     * needUnbind is already set, so the activation is removed.
     */
    private void queryAndActivate(final boolean needBeaconKey, String beaconKey) {
        ModuleBusiness.INSTANCE.queryDev(bean.devId, new ITuyaDataCallback<DeviceBean>() {
            @Override
            public void onSuccess(DeviceBean deviceBean) {
                if (deviceBean != null) {
                    bean.devName = deviceBean.name;
                }
                ConfigEventSender.sendDeviceAdded(TuyaBleManager.INSTANCE.getHomeId(), bean.devId);
                pairDevice(buildActivateParams(needBeaconKey, beaconKey));
            }

            @Override
            public void onError(String errorCode, String errorMessage) {
                reportErrorCode(116);
            }
        });
    }

    /**
     * The reconnect and preConnect flags mirror the current state. In the activation flow both are
     * false; in the stopScan flow reconnect is true; in the startPairing flow preConnect is true.
     */
    private PairParam buildActivateParams(boolean needBeaconKey, String beaconKey) {
        PairParam bleActivateParams = new PairParam();
        bleActivateParams.devId = bean.devId;
        bleActivateParams.uuid = bean.uuid;
        bleActivateParams.loginKey = bean.loginKey;
        bleActivateParams.needBeaconKey = needBeaconKey;
        bleActivateParams.beaconKey = beaconKey;
        bleActivateParams.reconnect = state.isConnecting();
        bleActivateParams.preConnect = state.isPairing();
        return bleActivateParams;
    }

    /**
     * Completes activation or reconnect. It cancels the timeout, binds address to devId, stores
     * the update time under uuid + "_time", records statistics, marks the state connected, then
     * tells device listeners with the cloud DeviceBean.
     */
    private void notifyConfigSuccess() {
        DeviceBean srcDevice = ModuleBusiness.INSTANCE.getDeviceBean(bean.devId);
        logPublishError("notifyConfigSuccess , listener size = " + deviceListeners.size());
        lastActionTime = System.currentTimeMillis();
        bean.directly = false;
        handler.removeMessages(111);
        activator.bindDevice(bean.address, bean.devId);
        DataKV.INSTANCE.saveUpdateTime(bean.uuid + "_time", System.currentTimeMillis());
        // This check must stay before setConnected, because it picks config or connect statistics
        // from the state that is about to be overwritten.
        if (state.isActivating()) {
            BleConfigStatHelper.INSTANCE.configStatSuccess(bean.uuid, bean.productId);
        } else {
            BleConnectStatHelper.INSTANCE.connectStatSuccess(bean.uuid, bean.productId);
        }
        state.setConnected();
        // Iterates a copy under the list's own lock, so listeners that add or remove themselves
        // during onConfigSuccess do not change this pass.
        synchronized (deviceListeners) {
            List<ConfigListener> listenerCopy = new ArrayList<>(deviceListeners);
            for (ConfigListener listener : listenerCopy) {
                listener.onConfigSuccess(bean.uuid, srcDevice);
            }
            listenerCopy.clear();
        }
    }

    /**
     * Completes a pre-connect. It cancels the timeout and marks the state finished. Each config
     * listener gets its own map holding bean.zigbeeMac under KEY_ZIGBEE_MAC.
     */
    private void notifyZigbeeMac() {
        bean.directly = false;
        handler.removeMessages(111);
        state.setFinished();
        synchronized (configListeners) {
            List<ActivatorCallback> listenerCopy = new ArrayList<>(configListeners);
            for (ActivatorCallback listener : listenerCopy) {
                Map<String, Object> configData = new HashMap<>();
                configData.put(KEY_ZIGBEE_MAC, bean.zigbeeMac);
                listener.onSuccess(configData);
            }
            listenerCopy.clear();
        }
    }

    /**
     * Pushes the current dv, pv and mv to the cloud for bean.devId. Both outcomes are only logged,
     * and the call is skipped while devId is null.
     */
    private void updateFirmwareInfo() {
        if (null == bean.devId) {
            return;
        }
        //更新设备的固件信息
        session.updateDevice(bean.devId, bean.dv,
                bean.pv, bean.mv, new Business.ResultListener<Boolean>() {
                    @Override
                    public void onFailure(BusinessResponse bizResponse, Boolean bean, String apiName) {
                        L.d(TAG2, "firmwareUpgradeInfoUpdate onFailure code = " + bizResponse.getErrorCode()
                                + ", msg = " + bizResponse.getErrorMsg());
                    }

                    @Override
                    public void onSuccess(BusinessResponse bizResponse, Boolean bean, String apiName) {
                        L.d(TAG2, "firmwareUpgradeInfoUpdate isSuccess  = " + bean);
                    }

                });
    }

    /**
     * Skips null, empty and "{}" payloads, so only non-empty DP data is posted for the device.
     */
    private void saveDps(String data) {
        if (TextUtils.isEmpty(data) || TextUtils.equals(data, "{}")) {
            return;
        }
        EventPublisher.postDpsUpdate(bean.devId, data);
    }

    /**
     * Turns a numeric code into its description and runs the full error path with it.
     */
    private void reportErrorCode(int code) {
        String codeMsg = ErrorCode.getErrorDescription(code);
        handleError(code, codeMsg);
    }

    /**
     * Common failure path. It drops the BLE link, removes a cloud activation that has no pair yet,
     * then notifies the listeners.
     */
    private void handleError(int code, String msg) {
        L.i(TAG2, "onErrorPrint() called with: code = [" + code + "]," +
                "msg = [" + msg + "], disconnect address = " + bean.address);

        connection.disconnect();

        unbindIfNeeded();

        notifyConfigError(code, msg);
    }

    /**
     * The flag is cleared before the remove request, so repeated errors send at most one removal.
     * Its result is only logged.
     */
    private void unbindIfNeeded() {
        if (needUnbind) {
            needUnbind = false;
            // unbind
            ModuleBusiness.INSTANCE.removeDevice(bean.devId, new IResultCallback() {
                @Override
                public void onError(String errorCode, String errorMessage) {
                    L.d(TAG2, "unbind onError() called with: code = [" + errorCode + "], error = [" + errorMessage + "]");
                }

                @Override
                public void onSuccess() {
                    L.d(TAG2, "unbind onSuccess: ");
                }
            });
        }
    }

    /**
     * Detects a state that still says connected while the link itself (isConnected2) is down, and
     * reports code 209 without a connect-directly rewrite. It runs on every isConnected() call.
     */
    private void checkConfigDisconnect() {
        if (state.isConnected() && !isConnected2()) {
            bean.directly = false;
            notifyConfigError(209, ErrorCode.getErrorDescription(209));
        }
    }

    /**
     * Forwards each received DP response to the activator, with the device-type whitelist flag
     * attached.
     */
    private void dispatchConfigRequest(DpResponse response) {
        activator.updateDpStatus(response.getType(), response.getSubType(), response.getLength(), response.getDpResponseBean(), isSupportedDeviceType());
    }

    /**
     * True only for the eight listed type codes; every other type, 100 included, gives false.
     */
    private boolean isSupportedDeviceType() {
        int type = bean.deviceType;
        return 302 == type ||
                304 == type ||
                402 == type ||
                404 == type ||
                403 == type ||
                401 == type ||
                301 == type ||
                101 == type;
    }

    // 同步时间
    private void syncTime(final MeshResultHolder event) {
        //拉取服务器最新时间
        session.getServerTime(new Business.ResultListener<Long>() {
            // On failure the request event is never answered; the error is only logged.
            @Override
            public void onFailure(BusinessResponse bizResponse, Long time, String apiName) {
                L.e(TAG2, "getTime onFailure code = " +
                        bizResponse.getErrorCode() + ", msg = " + bizResponse.getErrorMsg());
                logPublishError("getTime onFailure code = " +
                        bizResponse.getErrorCode() + ", msg = " + bizResponse.getErrorMsg());
            }

            @Override
            public void onSuccess(BusinessResponse bizResponse, Long time, String apiName) {
                L.d(TAG2, "onSuccess() called with: businessResponse = [" + bizResponse + "], aLong = [" + time + "], s = [" + apiName + "]");
                logPublishError("update Time = " + time);
                // The server time is in seconds and the device payload in milliseconds; for
                // example, 1200 becomes 1200000. The filled event is sent back over the connection
                // with no result callback.
                long finalTime = time * 1000;
                event.setPayload(finalTime);
                connection.send(event, null);
            }
        });
    }

    /**
     * Handles a lost link. It cancels the timeout, fails a running OTA with BLE_OTA_DISCONNECT and
     * resets the state to idle. Device listeners get onDisconnect, and config listeners get 205224
     * "CONNECT_BREAK" with no configError.
     */
    private void notifyDisconnect3() {
        L.d(TAG2, "notifyDisconnect() called size = " + deviceListeners.size());
        logPublishError("notifyDisconnect() called size = " + deviceListeners.size());
        handler.removeMessages(111);
        if (null != otaHelper && otaHelper.isRunning()) {
            otaHelper.fail("BLE_OTA_DISCONNECT");
        }
        // 更新状态
        state.setIdle();
        synchronized (deviceListeners) {
            List<ConfigListener> listenerCopy = new ArrayList<>(deviceListeners);
            for (ConfigListener listener : listenerCopy) {
                listener.onDisconnect(bean.devId, bean.uuid, bean.devName, false);
            }
            listenerCopy.clear();
        }
        synchronized (configListeners) {
            List<ActivatorCallback> dataListeners = new ArrayList<>(configListeners);
            for (ActivatorCallback listener : dataListeners) {
                listener.onError(205224, "CONNECT_BREAK", null);
            }
            dataListeners.clear();
        }

    }

    /**
     * Reports a failure once to both listener lists, records statistics, and returns the state to
     * idle.
     */
    private void notifyConfigError(final int code, final String msg) {
        L.e(TAG2, "notifyConfigError  code = " + code + ", msg = " + msg + ", listener size = " + deviceListeners.size());
        handler.removeMessages(111);
        logPublishError("onErrorPrint() called with: code = [" + code + "], " +
                "disconnect address = " + bean.address);
        // Activation failures count as config failures and reconnect failures as connect failures.
        // A pre-connect failure is not counted. This must run before setIdle, which erases the
        // state it reads.
        if (state.isActivating()) {
            BleConfigStatHelper.INSTANCE.configStatFail(bean.uuid, bean.productId, code, msg);
        } else if (!state.isPairing()) {
            BleConnectStatHelper.INSTANCE.connectStatFail(bean.uuid, bean.productId, code, msg);
        }
        state.setIdle();
        int eCode = code;
        String eMsg = msg;

        // A connect-directly attempt reports code 206 in place of the original code, but the
        // original message is kept. The flag is reset so the rewrite applies only once.
        if (bean.directly) {
            bean.directly = false;
            eCode = 206;
            logPublishError("onErrorPrint() CONNECT_DIRECTLY_ERROR " +
                    " raw msg = [" + msg + "], " +
                    "disconnect address = " + bean.address);
        }

        synchronized (configListeners) {
            List<ActivatorCallback> dataListeners = new ArrayList<>(configListeners);
            for (ActivatorCallback listener : dataListeners) {
                listener.onError(eCode, eMsg, configError);
            }
            dataListeners.clear();
        }

        synchronized (deviceListeners) {
            List<ConfigListener> deviceListenerCopy = new ArrayList<>(deviceListeners);
            for (ConfigListener listener : deviceListenerCopy) {
                listener.onError(bean.devId, bean.uuid, bean.devName, bean.isForce, eCode, eMsg, configError);
            }
            deviceListenerCopy.clear();
        }
        // configError belongs to this one report; clearing it stops it being attached to later,
        // unrelated errors.
        configError = null;
    }

    /**
     * Wraps a public callback so each ActionCallback carries the action name it reports.
     */
    private ResultCallback<Boolean> newResultCallback(String action, IResultCallback callback) {
        return new ActionCallback(this, action, callback);
    }

    /**
     * Static entry point that lets code holding the controller end its work from outside.
     */
    public static void cancelTimeoutFor(BleDeviceController2 controller) {
        controller.cancelTimeoutAndFail();
    }

    /**
     * Passing null removes every pending message and callback on the handler, the 111 timeout
     * included, before error 1 runs the failure path.
     */
    private void cancelTimeoutAndFail() {
        handler.removeCallbacksAndMessages(null);
        reportErrorCode(1);
    }

    /**
     * Copies the listener list under its lock, then reports status with bean.devId, which may
     * still be null early in an activation.
     */
    private void notifyStatus(String status) {
        synchronized (deviceListeners) {
            List<ConfigListener> listenerCopy = new ArrayList<>(deviceListeners);
            for (ConfigListener listener : listenerCopy) {
                listener.onStatusChanged(bean.devId, status);
            }
        }
    }

    /**
     * Returns null when params are missing, empty, have no "timeout" entry, hold a blank value, or
     * fail to parse; connectToGatt then uses 60000. For example, "45" gives 45000, while "45.5" or
     * "abc" throws inside the try and gives null.
     */
    private Long getTimeoutMillis() {
        if (null == bean.params) {
            return null;
        }
        if (bean.params.size() == 0) {
            return null;
        }
        // 默认
        if (bean.params.get(PARAM_TIMEOUT) == null) {
            return null;
        }
        final long tMillis;
        try {
            String timeout = bean.params.get(PARAM_TIMEOUT).toString();
            if (StringUtils.isBlank(timeout)) {
                return null;
            }
            tMillis = Long.parseLong(timeout);
            return tMillis * 1000;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Handles the controller's own handler messages. 111 is the connect timeout, 300 carries DP
     * data and 302/303 go to the OTA helper. It always returns false.
     */
    @Override
    public boolean handleMessage(@NonNull Message msg) {
        L.i(TAG2, "handleMessage: msg.what = " + msg.what + ", codeMsg = " + ErrorCode.getErrorDescription(msg.what));
        logPublishError("handleMessage: msg.what = " + msg.what + ", codeMsg = " + ErrorCode.getErrorDescription(msg.what));
        switch (msg.what) {
            case 111:
                // Devices in auto-connect mode let the timeout pass without an error, so the
                // pending connect keeps running.
                if (!bean.autoConnect) {
                    reportErrorCode(msg.what);
                }
                break;
            case 300:
                // msg.obj must be a Result; its payload is turned into a string and forwarded to
                // saveDps.
                saveDps(String.valueOf(((Result) msg.obj).getObj()));
                break;
            case 302:
            case 303:
                if (null != otaHelper) {
                    otaHelper.handleStatus(msg.what, connection);
                }
                break;
            default:
                break;
        }
        return false;
    }

    /**
     * Restores a connected controller from stored data without running a connect flow. It sets the
     * device MAC from the login key when there is one, rebinds address to devId, and marks the
     * state connected.
     */
    @Override
    public void updateController(ControllerBean data) {
        super.updateController(data);
        if (StringUtils.isNotBlank(bean.loginKey)) {
            connection.setDeviceMac(bean.loginKey);
        }
        activator.bindDevice(bean.address, bean.devId);
        state.setConnected();
    }

    @Override
    public void onConnectStatusChanged(String devId, String status) {
        // DISCONNECT and CONNECT_BREAK run the disconnect teardown, and both are reported to
        // listeners as CONNECT_BREAK. Any other status is passed through unchanged.
        if ("DISCONNECT".equals(status) || "CONNECT_BREAK".equals(status)) {
            notifyDisconnect3();
            notifyStatus("CONNECT_BREAK");
        } else {
            notifyStatus(status);
        }
    }

    @Override
    public void onDpsReceived(DpResponse dpResponse) {
        dispatchConfigRequest(dpResponse);
    }

    @Override
    public void onDeviceRequest(MeshResultHolder event) {
        syncTime(event);
    }

    /**
     * Copies the list under its lock and delivers the status code to each listener in order.
     */
    @Override
    public void onActivatorStatus(int state) {
        synchronized (statusListeners) {
            List<ValueCallback> statusListenerCopy = new ArrayList<>(statusListeners);
            for (ValueCallback listener : statusListenerCopy) {
                listener.onCode(state);
            }
            statusListenerCopy.clear();
        }
    }

    @Override
    public void onPairError(int code, String msg) {
        handleError(code, msg);
    }

    /**
     * A pre-connect ends at notifyZigbeeMac. A full flow marks the device paired and clears
     * needUnbind before notifying, so a failure later on cannot remove the now paired device. It
     * then pushes firmware info and syncs all DPs. A failed pair reports 107.
     */
    @Override
    public void onPairResult(PairResult pairResult) {
        if (pairResult.success) {// 绑定成功
            L.d(TAG2, "pairDevice bind success");
            if (state.isPairing()) {// 预连接
                notifyZigbeeMac();
            } else {// 绑定成功
                bean.isPaired = true;
                needUnbind = false;
                notifyConfigSuccess();
                updateFirmwareInfo();
                syncDeviceAllDps();
            }
        } else {// 失败处理
            L.e(TAG2, "pairDevice bind fail");
            reportErrorCode(107);
        }
    }

    @Override
    public void onFetchDeviceInfoError(int code, String msg) {
        // For code 205205, the value stored under the device's uuid is replaced by an empty string
        // before the usual error handling.
        if (205205 == code) {//设备标识置空
            DataKV.INSTANCE.saveV(bean.uuid, "");
        }

        handleError(code, msg);
    }

    @Override
    public void onDeviceInfoFetched(DeviceInfo deviceInfo) {
        // During activation or pre-connect, a device that reports itself already bound stops the
        // flow with 125, unless it is shared.
        if ((state.isPairing() || state.isActivating())
                && deviceInfo.isBind
                && !bean.isShare) {
            L.e(TAG2, "dealWithResponse: FUN_SENDER_DEVICE_INFO device is already bind , stop config");
            reportErrorCode(125);
        } else {
            // Once the info is applied, activation goes on to cloud registration. A reconnect or
            // pre-connect skips the cloud and pairs over BLE with no beacon key.
            applyDeviceInfo(deviceInfo);
            if (state.isActivating()) {
                // deviceInfo.isBind is passed on as the force flag and needBeaconKey as the
                // security flag.
                registerDevice(deviceInfo.isBind, deviceInfo.needBeaconKey);
            } else if (state.isConnecting() || state.isPairing()) {
                pairDevice(buildActivateParams(false, null));
            }
        }
    }

    @Override
    public void onError2(int code, String msg) {
        handleError(code, msg);
    }

    @Override
    public void onConnectSuccess(String devId) {
        // Activation and pre-connect on a supported connection take the auth-key route, which
        // itself ends in fetchDeviceInfo with the server's random value. Every other case asks for
        // the device info directly, with no random value.
        if (connection.isSupported() && (state.isActivating() || state.isPairing())) {// 是需要走配网连接的流程，获取authKey
            fetchAuthKey();
            return;// 配网流程走authkey，不走deviceinfo
        }

        fetchDeviceInfo(null);

    }

    /**
     * Despite its name, this starts the activation flow. A controller that is already connected
     * with a live link reports success at once and does not reconnect.
     */
    @Override
    public void release() {
        L.i(TAG2, "activator() called " +
                "address = " + bean.address +
                ",isDirectly = " + bean.directly
        );
        logPublishError("activator() called " +
                " address = " + bean.address +
                ",isDirectly = " + bean.directly);

        if (!canConnect()) {
            return;
        }
        if (state.isConnected() && isConnected2()) {
            L.i(TAG2, "activator: STATUS_CONFIG_CONNECT_SUCCESS");
            notifyConfigSuccess();
            return;
        }
        BleConfigStatHelper.INSTANCE.configStatStart(
                bean.uuid, bean.deviceType != 100);
        state.setActivating();
        connectToGatt();
    }

    /**
     * Despite its name, this starts the reconnect flow. The stored login key is set as the device
     * auth before connecting, because this flow skips the cloud and pairs with that key.
     */
    @Override
    public void stopScan() {
        L.i(TAG2, "connect() called " +
                "address = " + bean.address +
                ",isDirectly = " + bean.directly +
                ",autoConnect = " + bean.autoConnect
        );
        logPublishError("connect() called " +
                " address = " + bean.address +
                ",isDirectly = " + bean.directly);
        if (!canConnect()) {
            return;
        }
        if (state.isConnected() && isConnected2()) {
            L.i(TAG2, "connect: STATUS_CONFIG_CONNECT_SUCCESS");
            notifyConfigSuccess();
            return;
        }
        connection.setDeviceAuth(bean.loginKey, null, null);
        BleConnectStatHelper.INSTANCE.connectStatStart(
                bean.uuid, bean.deviceType != 100, bean.directly);
        state.setConnecting();
        connectToGatt();
    }

    /**
     * Starts a pre-connect. Unlike canConnect, each rejection reaches the listeners with its own
     * code: 205202, 205216, 205219, 205217 or 205218. A finished pre-connect that still has a live
     * link repeats its result through notifyZigbeeMac.
     */
    @Override
    public void startPairing() {
        L.i(TAG2, "[preConnect] called " +
                "address:" + bean.address);
        logPublishError("[preConnect] called address:" + bean.address);
        //空地址
        if (TextUtils.isEmpty(bean.address)) {
            L.e(TAG2, "[checkConnectStatus] address is empty.");
            notifyConfigError(205202, "PARAM_ERROR");
            return;
        }

        if (state.isActivating()) {
            L.i(TAG2, "[checkConnectStatus] already for STATUS_ACTIVATOR_ING");
            notifyConfigError(205216, "DEVICE_ACTIVATING");
            return;
        }

        if (state.isPairing()) {
            L.i(TAG2, "[checkConnectStatus] already for STATUS_PRE_CONNECT_ING");
            notifyConfigError(205219, "DEVICE_PRE_CONNECTING");
            return;
        }

        if (state.isConnecting()) {
            L.i(TAG2, "[checkConnectStatus] already for STATUS_CONNECT_ING");
            notifyConfigError(205217, "DEVICE_CONNECTING");
            return;
        }

        if (state.isConnected() && isConnected2()) {
            L.i(TAG2, "[preConnect] STATUS_CONNECTED");
            notifyConfigError(205218, "DEVICE_CONNECTED");
            return;
        }

        if (state.isFinished() && isConnected2()) {
            L.i(TAG2, "[preConnect] STATUS_PRE_CONNECTED");
            notifyZigbeeMac();
            return;
        }
        state.setPairing();
        connectToGatt();
    }

    @Override
    public void resetDevice() {
        // Only a running flow other than activation is ended here, with code 207. An idle or
        // activating controller is left alone.
        if (!state.isIdle()) {
            if (!state.isActivating()) {
                bean.directly = false;
                reportErrorCode(207);
                return;
            }
        }
    }

    @Override
    public void queryInfo(IResultCallback iResultCallback) {
        // Runs the base unbindDevice, with the outcome reported to the public callback under the
        // action name "unbindDevice".
        unbindDevice(newResultCallback("unbindDevice", iResultCallback));
    }

    @Override
    public void connect2(IResultCallback iResultCallback) {
        // Runs the base bindDevice; the outcome reaches the public callback under the action name
        // "resetDevice".
        bindDevice(newResultCallback("resetDevice", iResultCallback));
    }

    @Override
    public boolean isConnected() {
        // Has a side effect: a stale connected state with a dead link first triggers error 209 and
        // resets the state to idle, so this then returns false.
        checkConfigDisconnect();
        return state.isConnected();
    }

    @Override
    public void addConnectListener(ConfigListener listener) {
        // Null and duplicate listeners are ignored, so each listener is notified at most once per
        // event.
        if (listener != null && !deviceListeners.contains(listener)) {
            deviceListeners.add(listener);
        }
    }

    @Override
    public boolean isPaired() {
        // True while one of the three flows is running. The asynchronous cloud callbacks use it to
        // drop responses that arrive after a cancel or failure.
        return state.isActivating()
                || state.isConnecting()
                || state.isPairing();
    }

    @Override
    public void sendDpList(List<String> result, IResultCallback iResultCallback) {
        // The integer error code is turned into a string for the public callback.
        requestDpIds(result, new ResultCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean aBoolean) {
                if (iResultCallback != null) {
                    iResultCallback.onSuccess();
                }
            }

            @Override
            public void onError(int code, String error) {
                if (iResultCallback != null) {
                    iResultCallback.onError(String.valueOf(code), error);
                }
            }
        });
    }

    @Override
    public void pairDevice(String productKey, String dps, final IResultCallback callback) {
        L.i(TAG2, "sendDps() called with: dps = [" + dps + "], iControlCallback = [" + callback + "]");
        logPublishError("[publish] dps = " + dps);
        if (null != otaHelper && otaHelper.isRunning()) {
            callback.onError("error", "now is upgrade ota");
            L.e(TAG2, "now is upgrade ota");
            logPublishError("[send][error]now is upgrade ota");
            return;
        }

        sendDps2(productKey, dps, new ResultCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean aBoolean) {
                L.d(TAG2, "publishDps onSuccess() called");
                logPublishError("[publish] onSuccess ");
                callback.onSuccess();
            }

            @Override
            public void onError(int code, String error) {
                L.e(TAG2, "publishDps onError code:" + code + ", msg:" + error);
                logPublishError("[publish] error " + error);
                callback.onError("error", error);
            }
        });
    }

    @Override
    public void upgradeDevice(final String silenceOta, final int upgradeType, String md5, OnBleUpgradeListener listener) {
        // The md5 argument is passed to setDevId and the package path to setPackagePath. The
        // handler is shared, so OTA messages 302/303 come back through handleMessage.
        otaHelper = new OtaHelper.Builder()
                .setHandler(handler)
                .setDevId(md5)
                .setOtaType(upgradeType)
                .setPackagePath(silenceOta)
                .setUpgradeListener(listener)
                .setResultCallback(new OtaHelper.OtaCallback() {

                    @Override
                    public void onStep(int code) {
                        BleConfigStatTracker.getInstance().startOtaStat(bean.devId, bean.deviceType, upgradeType, code);
                    }

                    // A failed upgrade closes the link, runs the disconnect teardown, records the
                    // failure and drops the helper.
                    @Override
                    public void onError(String errorMsg, long size, String version) {
                        L.e(TAG2, "otaHelper onFailure errorMsg:" + errorMsg + ", size:" + size + ", version:" + version);
                        BleLogger.INSTANCE.logBle(bean.address, "upgradeFail() " + " errorMsg:" + errorMsg + ", size:" + size + ", version:" + version);
                        closeConnection();
                        notifyDisconnect3();
                        BleConfigStatTracker.getInstance().otaStatFail(bean.devId, bean.productId, errorMsg, size, version);
                        otaHelper = null;
                    }

                    @Override
                    public void onSuccess(long size, String version) {
                        L.d(TAG2, "otaHelper onSuccess size:" + size + ", version:" + version);
                        BleLogger.INSTANCE.logBle(bean.address, "upgradeSuccess");

                        // Type 0 stores the new dv and closes the link. Type 1 stores the new mv
                        // and keeps the link open. Any other type changes neither value. In every
                        // case the versions are pushed to the cloud afterwards.
                        if (upgradeType == 0) {
                            bean.dv = version;
                            closeConnection();
                            notifyDisconnect3();
                        } else if (upgradeType == 1) {
                            bean.mv = version;
                        }
                        updateFirmwareInfo();
                        BleConfigStatTracker.getInstance().otaStatSuccess(bean.devId, bean.productId, size, version);
                        otaHelper = null;
                    }
                })
                .build();
        otaHelper.start();
    }

    @Override
    public int getRetryCount() {
        // Returns the lastStatus field kept by the base controller.
        return lastStatus;
    }

    @Override
    public void removeStatusListener(ValueCallback listener) {
        // Removing a listener that was never added, or null, does nothing.
        if (listener != null && statusListeners.contains(listener)) {
            statusListeners.remove(listener);
        }
    }

    @Override
    public synchronized void addDataListener(ActivatorCallback listener) {
        if (listener != null && !configListeners.contains(listener)) {
            configListeners.add(listener);
        }
    }

    @Override
    public void removeDataListener(ActivatorCallback listener) {
        if (listener != null && configListeners.contains(listener)) {
            configListeners.remove(listener);
        }
    }

    @Override
    public synchronized void addStatusListener(ValueCallback listener) {
        // Same locking as addDataListener; duplicates and null are skipped.
        if (listener != null && !statusListeners.contains(listener)) {
            statusListeners.add(listener);
        }
    }

    /**
     * 发送配网参数
     */
    @Override
    public void requestDp(int type, Map<String, Object> dataMap, VoidCallback callback) {
        // Picks the send path from the type. An unknown type does nothing and never calls the
        // callback.
        switch (type) {
            case CMD_ACTIVATE_SEND:
                sendMapCommand(dataMap, callback);
                break;
            case CMD_ACTIVATE_ALT:
                sendMapCommandAlt(dataMap, callback);
                break;
            case CMD_REGISTER:
                sendActivateInfo(dataMap, callback);
                break;
            case CMD_ACTIVATE:
                sendMapCommandRetry(dataMap, callback);
                break;
            case CMD_UNBIND:
                sendEmptyCommand(callback);
                break;
            default:
                break;
        }
    }

    /**
     * 获取ble wifi信息 for BLE+Wifi配网
     */
    @Override
    public void sendDpCommand(int functionCode, Map<String, Object> dataMap, ObjectCallback callback) {
        // Any code other than 2001 is ignored and the callback is never invoked.
        if (functionCode == CMD_WIFI_INFO) {
            fetchWiFiDevInfo(callback);
        }
    }

    @Override
    public void stopActivator() {
        // isConnected() may itself report 209 first. A controller that is still connected is left
        // running; otherwise the flow is ended with code 113.
        if (isConnected()) {
            return;
        }
        reportErrorCode(113);
    }

}
