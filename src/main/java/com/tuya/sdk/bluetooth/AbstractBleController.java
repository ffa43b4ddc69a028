/*
 * Drives one BLE device link through connecting, GATT service discovery, enabling notifications,
 * cloud registration and activation, and firmware upgrade, as a state machine whose steps mostly
 * run as integer message codes on a main-looper handler. disconnect2 starts connectGatt. The
 * connect, notify and network callbacks post codes, and handleMessage turns each code into the
 * next step, ending either in notifyConfigSuccess or, through handleErrorCode, in
 * notifyConfigError. Subclasses parse incoming frames and supply the per-step hooks, while writes
 * pass through a WriteWorkerThread that calls the write methods back and is released by
 * interruptWrite when the write callback arrives. pairBean, the atomic status and the listener
 * lists are shared between the library callbacks and the handler thread.
 */
package com.tuya.sdk.bluetooth;

import android.annotation.TargetApi;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.tuya.sdk.ble.core.analysis.BleConfigStatHelper;
import com.tuya.sdk.ble.core.analysis.BleConnectStatHelper;
import com.tuya.sdk.ble.core.bean.BLEActiveBean;
import com.tuya.sdk.ble.core.bean.BLEDpResponseBean;
import com.tuya.sdk.ble.core.bean.BLERegisterBean;
import com.tuya.sdk.ble.core.business.ModuleBusiness;
import com.tuya.sdk.ble.core.connect.bean.PairBean;
import com.tuya.sdk.ble.core.controller.bean.ControllerBean;
import com.tuya.sdk.ble.core.open.TuyaBleManager;
import com.tuya.sdk.ble.core.utils.DataKV;
import com.tuya.sdk.ble.service.request.XRequest;
import com.tuya.sdk.blelib.connect.listener.BleConnectStatusListener;
import com.tuya.sdk.blelib.connect.options.BleConnectOptions;
import com.tuya.sdk.blelib.connect.response.BleConnectResponse;
import com.tuya.sdk.blelib.connect.response.BleNotifyResponse;
import com.tuya.sdk.blelib.connect.response.BleReadRssiResponse;
import com.tuya.sdk.blelib.connect.response.BleWriteResponse;
import com.tuya.sdk.blelib.model.BleGattCharacter;
import com.tuya.sdk.blelib.model.BleGattProfile;
import com.tuya.sdk.blelib.model.BleGattService;
import com.tuya.smart.android.ble.api.BleRssiListener;
import com.tuya.smart.android.ble.api.ConfigErrorBean;
import com.tuya.smart.android.ble.api.OnBleDataTransferListener;
import com.tuya.smart.android.ble.api.OnBleUpgradeListener;
import com.tuya.smart.android.common.utils.L;
import com.tuya.smart.android.common.utils.MD5Util;
import com.tuya.smart.android.common.utils.SafeHandler;
import com.tuya.smart.android.mvp.bean.Result;
import com.tuya.smart.android.network.Business;
import com.tuya.smart.android.network.http.BusinessResponse;
import com.tuya.smart.sdk.api.IResultCallback;
import com.tuya.smart.sdk.api.ITuyaDataCallback;
import com.tuya.smart.sdk.bean.DeviceBean;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Serves as the handler's callback, so every code posted to handler is dispatched by handleMessage
 * on the main thread. As BleWriter it performs the actual characteristic writes for the request
 * queue it owns.
 */
@TargetApi(18)
public abstract class AbstractBleController implements Handler.Callback, BleChannel, BleWriter {
    public static final String LOG_TAG =  "tyble_AbsController";

    /**
     * status goes to CONFIG_ING in connectGatt, to CONFIG_SUCCESS in notifyConfigSuccess, and to
     * CONFIG_FAIL in notifyConfigError or notifyDisconnect. isConnected, isOnline and disconnect2
     * decide their results from it.
     */
    public static final int STATUS_CONFIG_ING = 1;
    public static final int STATUS_CONFIG_SUCCESS = 2;
    public static final int STATUS_CONFIG_FAIL = 3;
    public static final int STATUS_IDLE = 0;
    /**
     * Step codes that handleStepAction turns into timers and subclass hooks.
     */
    public static final int ACTION_CONFIG_WAIT = 1;
    public static final int ACTION_ACTIVATE = 2;
    public static final int ACTION_FINISH = 3;
    public static final int ACTION_OTA = 4;
    /**
     * CONFIG_TIMEOUT_MS delays code 111 from connectGatt. UPGRADE_WATCHDOG_MS delays code 307
     * again after each progress report. RESET_TIMEOUT_MS delays code 121 from the config-wait
     * step.
     */
    public static final long CONFIG_TIMEOUT_MS = 60_000;
    public static final long UPGRADE_WATCHDOG_MS = 15_000;
    public static final long RESET_TIMEOUT_MS = 10_000;


    /**
     * Each notify method snapshots this list under its own monitor before calling listeners, so a
     * listener can add or remove itself during a callback.
     */
    public final List<DeviceCallback> deviceListeners = new CopyOnWriteArrayList<>();
    public final List<OnBleDataTransferListener> dataTransferListeners = new CopyOnWriteArrayList<>();
    /**
     * Built on the main looper, so callbacks arriving on library threads reach the state machine
     * only by posting codes here.
     */
    public SafeHandler handler = new SafeHandler(Looper.getMainLooper(), this);
    public PairBean pairBean;
    public DeviceBleBusiness deviceBusiness;
    public DpsCache dpCache;
    public ConfigErrorBean configError = null;
    /**
     * Passed to the OTA failure statistic. It stays at this default unless the 307 watchdog
     * replaces it with the timeout code.
     */
    public String otaErrorCode = "BLE_OTA_UNKNOWN";
    public long otaStartTime = 0;
    /**
     * Refreshed when a connect starts, when the connect response arrives, and on config success.
     * getLastActiveTime exposes it.
     */
    public long lastActiveTime = 0;
    public String otaFirmwareVersion = "";
    /**
     * Read by upgradeSuccess: 0 disconnects the link, 1 pushes firmware info to the cloud, and any
     * other value does neither.
     */
    public int upgradeMode = 0;
    /**
     * Set in the ACTION_OTA step and cleared by upgradeFail or upgradeSuccess. It blocks a second
     * upgrade and makes notifyDisconnect fail a running one.
     */
    public AtomicBoolean otaInProgress = new AtomicBoolean(false);
    public OnBleUpgradeListener upgradeListener;
    public WriteWorkerThread requestQueue;
    /**
     * True when connectGatt starts with an empty devId. It selects the config statistics over the
     * connect statistics, and both success and failure clear it.
     */
    public AtomicBoolean isConfigMode = new AtomicBoolean(false);
    public AtomicInteger status = new AtomicInteger(STATUS_IDLE);
    /**
     * True from connectGatt until its connect response arrives. While true, link-status callbacks
     * do not report a disconnect.
     */
    public boolean isConnect = false;

    /**
     * Registered for pairBean.address in configureChannel and unregistered in destroy.
     */
    public final BleConnectStatusListener connectStatusListener = new BleConnectStatusListener() {
        @Override
        public void onConnectStatusChanged(String address, int mStatus) {
            L.i(LOG_TAG, "onConnectStatusChanged mac " + address + " mStatus " + mStatus
                    + ", isConnect = " + isConnect
                    + ", mStatus = " + status.get()
                    + ", this " + this);
            logInfo("onConnectStatusChanged mac " + address + " mStatus " + mStatus
                    + ", isConnect = " + isConnect
                    + ", mStatus = " + status.get()
                    + ", this " + this );

            // 32: the link has been disconnected
            if (mStatus == 32) {
                // While a connect attempt is still waiting for its response, the response callback
                // reports the outcome instead, for example code 200 when no profile came back.
                if (isConnect) {
                    return;
                }
                // Once a failure has been reported, whether by notifyConfigError or an earlier
                // disconnect, a second break notice to listeners is suppressed.
                if (status.get() == STATUS_CONFIG_FAIL) {
                    return;
                }
                notifyDisconnect();
            }
        }
    };

    public boolean unbindPending = false;
    public int discoveredFlags = 0;

    /**
     * Subscription on the optional 2B24 characteristic. On success it posts 205, which starts the
     * config-wait step. On failure it posts 203, which ends the attempt with that error.
     */
    public BleNotifyResponse otaNotifyResponse = new BleNotifyResponse() {
        @Override
        public void onNotify(String mac, UUID service, UUID character, byte[] value) {
            onFrameReceived(service, character, value);
        }

        @Override
        public void onResponse(int code) {
            if (code == 0) {
                handler.sendEmptyMessage(205);
            } else {
                handler.sendEmptyMessage(203);
            }
        }
    };

    /**
     * Subscription on the config characteristic, enabled first. On success it posts 204, which
     * goes on to enableOtaNotify, so the two subscriptions are always made one after the other.
     * Frames from either subscription go to onFrameReceived.
     */
    public BleNotifyResponse configNotifyResponse = new BleNotifyResponse() {
        @Override
        public void onNotify(String mac, UUID service, UUID character, byte[] value) {
            onFrameReceived(service, character, value);
        }

        @Override
        public void onResponse(int code) {
            if (code == 0) {
                handler.sendEmptyMessage(204);
            } else {
                handler.sendEmptyMessage(203);
            }
        }
    };

    /**
     * The write worker thread starts here, so the queue exists before any connect. The dps cache
     * receives the same main-looper handler.
     */
    public AbstractBleController() {

        deviceBusiness = new DeviceBleBusiness();
        requestQueue = new WriteWorkerThread(this);
        requestQueue.start();
        pairBean = new PairBean();
        dpCache = new DpsCache(handler);
    }


    /**
     * Catches a link that dropped after config succeeded. isConnected and sendRequest call it. It
     * reports 209 straight to notifyConfigError, skipping the disconnect and unbind work of
     * handleErrorCode. directly is cleared first so the code is not rewritten to 206.
     */
    private void handleConfigDisconnect()  {
        if (status.get() == STATUS_CONFIG_SUCCESS) {
            if (!isGattConnected()) {
                pairBean.directly = false;
                notifyConfigError(209, ErrorCode.getErrorDescription(209));
            }
        }
    }


    /**
     * Starts a fresh attempt. It marks the attempt in progress, arms the overall timeout, opens
     * statistics, then asks the client to connect. The response goes on to service discovery, or
     * fails with 200 when no profile is returned.
     */
    private void connectGatt() {
        L.i(LOG_TAG, "connectToGatt: " );
        logInfo("connectToGatt: ");
        status.set(STATUS_CONFIG_ING);
        lastActiveTime = System.currentTimeMillis();
        isConnect = true;
        unbindPending = false;

        // Allows up to two connect retries with a 20 s timeout, and one service-discovery retry
        // with a 3.5 s timeout.
        BleConnectOptions options = new BleConnectOptions.Builder()
                .setConnectRetry(2)
                .setConnectTimeout(20_000)
                .setServiceDiscoverRetry(1)
                .setServiceDiscoverTimeout(3500)
                .build();

        notifyConnecting();
        // Bounds the whole pairing sequence. If neither success nor failure removes 111 within 60
        // s, handleMessage ends the attempt with code 111.
        handler.sendEmptyMessageDelayed(111, CONFIG_TIMEOUT_MS);
        // An empty devId means the device has no cloud identity yet, so this attempt counts as
        // pairing rather than reconnecting.
        isConfigMode.set(TextUtils.isEmpty(pairBean.devId));
        if (isConfigMode.get()) {
            BleConfigStatHelper.INSTANCE.configStatStart(pairBean.uuid, pairBean.deviceType != 100);
        } else {
            BleConnectStatHelper.INSTANCE.connectStatStart(pairBean.uuid, pairBean.deviceType != 100, pairBean.directly);
        }
        BluetoothClientHolder.getInstance().getBluetoothClient().connect(pairBean.address, options, new BleConnectResponse() {
            @Override
            public void onResponse(int code, BleGattProfile data) {
                L.d(LOG_TAG, "connect onResponse code " + code);
                lastActiveTime = System.currentTimeMillis();
                // The write queue is reset before any step writes on the new link.
                requestQueue.reset();

                // From here on, link-status callbacks report disconnects through notifyDisconnect.
                isConnect = false;
                if (data == null) {
                    handler.sendEmptyMessage(200);
                } else {
                    discoverServices(data.getServices());
                }
            }
        });
    }

    /**
     * Compares the client's connect status for the address with 2, the value this class treats as
     * connected.
     */
    private boolean isGattConnected() {
        return BluetoothClientHolder.getInstance().getBluetoothClient().getConnectStatus(pairBean.address) == 2;
    }

    /**
     * Reports success with the locally held DeviceBean for pairBean.devId. It is used after
     * activation (108) and when disconnect2 finds the link already up.
     */
    private void notifyConfigSuccessFromCache() {
        notifyConfigSuccess(ModuleBusiness.INSTANCE.getDeviceBean(pairBean.devId));

    }

    /**
     * Cancels the 111 and 121 timeouts, marks success, binds the dps cache to address and devId,
     * and stores the success time under the key uuid + "_time". It then gives each listener
     * onDeviceUpdate followed by "CONNECTED".
     */
    private void notifyConfigSuccess(DeviceBean deviceBean) {
        logInfo("notifyConfigSuccess , listener size = " + deviceListeners.size());
        lastActiveTime = System.currentTimeMillis();
        pairBean.directly = false;

        handler.removeMessages(111);
        handler.removeMessages(121);
        status.set(STATUS_CONFIG_SUCCESS);

        dpCache.bindDevice(pairBean.address, pairBean.devId);

        DataKV.INSTANCE.saveUpdateTime(pairBean.uuid + "_time", System.currentTimeMillis());
        if (isConfigMode.get()) {
            BleConfigStatHelper.INSTANCE.configStatSuccess(pairBean.uuid, pairBean.productId);
            isConfigMode.set(false);
        } else {
            BleConnectStatHelper.INSTANCE.connectStatSuccess(pairBean.uuid, pairBean.productId);
        }
        synchronized (deviceListeners) {
            List<DeviceCallback> deviceCallbacks = new ArrayList<>(deviceListeners);
            for (DeviceCallback callback : deviceCallbacks) {
                callback.onDeviceUpdate(pairBean.uuid, deviceBean);
                callback.onMessage(pairBean.devId, "CONNECTED");
            }
            deviceCallbacks.clear();
        }
    }

    /**
     * Cancels the timeouts, marks failure, closes the open statistic, then reports the failure
     * with configError to each listener. configError is cleared afterwards so a later failure does
     * not carry an old activation error.
     */
    private void notifyConfigError(int errorCode, String msg) {
        L.e(LOG_TAG, "notifyConfigError  code = " + errorCode + ", msg = " + msg + ", listener size = " + deviceListeners.size());
        handler.removeMessages(111);
        handler.removeMessages(121);
        logInfo("onErrorPrint() called with: code = [" + errorCode + "], disconnect address = " + pairBean.address);
        status.set(STATUS_CONFIG_FAIL);
        if (isConfigMode.get()) {
            BleConfigStatHelper.INSTANCE.configStatFail(pairBean.uuid, pairBean.productId, errorCode, msg);
            isConfigMode.set(false);
        } else {
            BleConnectStatHelper.INSTANCE.connectStatFail(pairBean.uuid, pairBean.productId, errorCode, msg);
        }

        // A direct connect reports 206 in place of the real code, though msg keeps the original
        // text. For example, 200 with directly true reaches listeners as toDeviceCode(206).
        if (pairBean.directly) {
            pairBean.directly = false;
            errorCode = 206;
            logInfo("onErrorPrint() CONNECT_DIRECTLY_ERROR  raw msg = [" + msg + "], disconnect address = " + pairBean.address);
        }
        synchronized (deviceListeners) {
            List<DeviceCallback> deviceCallbacks = new ArrayList<>(deviceListeners);
            for (DeviceCallback callback : deviceCallbacks) {
                callback.onReportResult(pairBean.devId, pairBean.uuid, pairBean.devName, pairBean.isForce, ErrorCode.toDeviceCode(errorCode), msg, configError);
                callback.onMessage(pairBean.devId, "CONNECT_BREAK");
            }
            deviceCallbacks.clear();
        }
        configError = null;

    }

    /**
     * Cancels the timeouts and fails any running upgrade, which also disconnects and tells the
     * upgrade listener. It then marks failure and reports the device offline to each state
     * listener.
     */
    private void notifyDisconnect() {
        L.d(LOG_TAG,"notifyDisconnect() called size = " + deviceListeners.size());
        logInfo("notifyDisconnect() called size = " + deviceListeners.size());

        handler.removeMessages(111);
        handler.removeMessages(121);

        if (otaInProgress.get()) {
            upgradeFail();
        }
        status.set(STATUS_CONFIG_FAIL);
        synchronized (deviceListeners) {
            List<DeviceCallback> deviceCallbacks = new ArrayList<>(deviceListeners);
            for (DeviceCallback callback : deviceCallbacks) {
                callback.onStatusChange(pairBean.devId, pairBean.uuid, pairBean.devName, false);
                callback.onMessage(pairBean.devId, "CONNECT_BREAK");
            }
            deviceCallbacks.clear();
        }

    }

    /**
     * Only "CONNECTING" is sent here; status itself changes in connectGatt.
     */
    private void notifyConnecting() {
        synchronized (deviceListeners) {
            List<DeviceCallback> deviceCallbacks = new ArrayList<>(deviceListeners);
            for (DeviceCallback callback : deviceCallbacks) {
                callback.onMessage(pairBean.devId, "CONNECTING");
            }
        }
    }

    /**
     * Records which known characteristics the device exposes as bit flags. It posts 202 (enable
     * notifications) when both required ones are present, or 201 (error) otherwise.
     */
    private void discoverServices(List<BleGattService> gattProfile) {

        L.d(LOG_TAG, "discoverServices...");
        // bit 0: config notify characteristic, bit 1: data characteristic, bits 2 and 3: optional characteristics
        discoveredFlags = 0;
        // A characteristic matches at most one branch, and flags are only ever ORed in, so
        // repeated characteristics do no harm.
        for (BleGattService service : gattProfile) {
            for (BleGattCharacter character : service.getCharacters()) {
                if (character.getUuid().equals(getConfigCharUuid())) {
                    discoveredFlags = discoveredFlags | 0x01;
                } else if (character.getUuid().equals(getDataCharUuid())) {
                    discoveredFlags = discoveredFlags | 0x02;
                } else if (character.getUuid().equals(BleUuids.CHAR_2B12)) {
                    discoveredFlags = discoveredFlags | 0x04;
                } else if (character.getUuid().equals(BleUuids.CHAR_2B24)) {
                    discoveredFlags = discoveredFlags | 0x08;
                }
            }
        }

        // Only bits 0 and 1 are required. For example, flags 0x05 give 0x01 here and fail with
        // 201, while 0x0B gives 0x03 and continues.
        if ((discoveredFlags & 0x03) == 0x03) {
            L.d(LOG_TAG, "initRemoteDeviceData ... send CONNECT_DISCOVER_SERVICE");
            // Enabling the config notification waits 200 ms after discovery.
            handler.sendEmptyMessageDelayed(202, 200);
        } else {
            L.d(LOG_TAG, "initRemoteDeviceData ... data error.");
            handler.sendEmptyMessage(201);
        }

    }

    private void enableConfigNotify() {
        BluetoothClientHolder.getInstance().getBluetoothClient().notify(pairBean.address, getConfigServiceUuid(), getConfigCharUuid(), configNotifyResponse);
    }


    /**
     * Bit 0x08 is set only when discovery found CHAR_2B24. Without it, 205 is posted directly so
     * the flow still reaches the config-wait step.
     */
    private void enableOtaNotify() {
        if ((discoveredFlags & 0x08) != 0) {
            BluetoothClientHolder.getInstance().getBluetoothClient().notify(pairBean.address, BleUuids.SERVICE_1920_ALT, BleUuids.CHAR_2B24, otaNotifyResponse);
        } else {
            handler.sendEmptyMessage(205);
        }
    }

    private void sendMessageCode(int code) {
        handler.sendEmptyMessage(code);
    }

    /**
     * Reached through code 102. It ends by posting 104 (activate) on success or 103 (error) on
     * failure. A known oldDevId is reused as devId, and a shared, already bound device skips the
     * cloud call entirely.
     */
    private void registerDevice() {

        if (!TextUtils.isEmpty(pairBean.oldDevId)) {
            pairBean.devId = pairBean.oldDevId;
            sendMessageCode(104);
            return;
        }

        if (pairBean.isShare && pairBean.isBind) {
            sendMessageCode(104);
            return;
        }
        deviceBusiness.registerDevice(pairBean.newAuthKey, pairBean.uuid, pairBean.authKey, pairBean.productId, pairBean.address, new Business.ResultListener<BLERegisterBean>() {
            @Override
            public void onFailure(BusinessResponse businessResponse, BLERegisterBean bleRegisterBean, String s) {
                L.e(LOG_TAG, "error msg " + businessResponse.getErrorMsg());
                logInfo("[register]error msg " + businessResponse.getErrorMsg());
                sendMessageCode(103);
            }

            @Override
            public void onSuccess(BusinessResponse businessResponse, BLERegisterBean bleRegisterBean, String s) {
                L.i(LOG_TAG, "onSuccess: mVirtualDevId = " + bleRegisterBean.getDevId());
                logInfo("[register]onSuccess devId =  " + bleRegisterBean.getDevId());
                // Results arriving after the attempt has left CONFIG_ING, for example after the
                // 111 timeout, are dropped so no further step is posted.
                if (!isOnline()) {
                    return;
                }
                pairBean.devId = bleRegisterBean.getDevId();
                sendMessageCode(104);

            }
        });

    }

    /**
     * Activates pairBean.devId in the cloud. On success it stores the login key and posts 106 to
     * fetch device info. An activation-level error posts 114 with configError filled. Other
     * failures post 102 to re-register or 105 to fail.
     */
    private void activateDevice() {
        // The auth key is logged only as an MD5 digest.
        L.i(LOG_TAG, "active() called mVirtualDevId = " + pairBean.devId + ", authkey = " + MD5Util.md5AsBase64For16(pairBean.authKey) + ",productId = " + pairBean.productId);

        configError = null;

        deviceBusiness.activeDevice(pairBean.newAuthKey, pairBean.devId, pairBean.authKey, pairBean.productId, pairBean.pv, pairBean.dv, pairBean.mv, pairBean.isShare, new Business.ResultListener<BLEActiveBean>() {
            @Override
            public void onFailure(BusinessResponse businessResponse, BLEActiveBean bleActiveBean, String s) {
                L.e(LOG_TAG, "error code = " + businessResponse.getErrorCode() + "msg = " + businessResponse.getErrorMsg());
                logInfo("[active]error msg " + businessResponse.getErrorMsg());

                // With oldDevId set, these two codes clear it and re-enter registerDevice, which
                // now registers a new id. If activation fails the same way again, oldDevId is
                // empty and the attempt ends with 105.
                if (TextUtils.equals(businessResponse.getErrorCode(), "NOT_EXISTS") || TextUtils.equals(businessResponse.getErrorCode(), "DEVICE_HAS_RESET_FACTORY")) {
                    if (!TextUtils.isEmpty(pairBean.oldDevId)) {
                        pairBean.oldDevId = "";
                        sendMessageCode(102);
                    } else {
                        sendMessageCode(105);
                    }
                } else {
                    sendMessageCode(105);
                }
            }

            @Override
            public void onSuccess(BusinessResponse businessResponse, BLEActiveBean bleActiveBean, String s) {
                if (!isOnline()) {
                    return;
                }

                // A response that succeeds but carries an error code is a failure. The bean is
                // copied into configError so notifyConfigError hands it to listeners along with
                // code 114.
                if (!TextUtils.isEmpty(bleActiveBean.getErrorCode())) {
                    configError = new ConfigErrorBean();
                    configError.devId = bleActiveBean.getDevId();
                    configError.errorCode = bleActiveBean.getErrorCode();
                    configError.errorMsg = bleActiveBean.getErrorMsg();
                    configError.iconUrl = bleActiveBean.getIconUrl();
                    configError.name = bleActiveBean.getName();
                    sendMessageCode(114);
                    return;
                }

                // Only the first six characters of the local key are kept, so the key must have at
                // least six characters or substring throws.
                String loginKey = bleActiveBean.getLocalKey().substring(0, 6);

                logInfo("[active] active mLoginKey ***");
                pairBean.loginKey = loginKey;
                // From here on, a failure through handleErrorCode removes the newly activated
                // device from the cloud. Code 108 clears the flag once pairing completes.
                unbindPending = true;
                MeshLogReporter.reportDevice(pairBean.devId);
                sendMessageCode(106);

            }
        });
    }

    /**
     * Cancels the watchdog, clears the in-progress flag, disconnects, records the failure with
     * otaErrorCode, and restores the queue to NORMAL after the BLOCK level set when the upgrade
     * began.
     */
    private void upgradeFail() {
        L.e(LOG_TAG,"upgradeFail() called " + "with: msg = []");
        logError("upgradeFail() called with: msg");
        handler.removeMessages(307);
        otaInProgress.set(false);

        BluetoothClientHolder.getInstance().getBluetoothClient().disconnect(pairBean.address);
        OtaStatHelper.getInstance().statFail(pairBean.devId, pairBean.productId, otaErrorCode, otaStartTime, otaFirmwareVersion);
        requestQueue.setLevel(XRequest.Level.NORMAL);
        if (upgradeListener != null) {
            upgradeListener.onFail("error", "upgrade fail");
        }

    }

    /**
     * Cancels the watchdog and restores the NORMAL queue level before acting on upgradeMode. The
     * listener is told only after otaInProgress is cleared.
     */
    private void upgradeSuccess() {
        logError("upgradeSuccess");
        handler.removeMessages(307);
        requestQueue.setLevel(XRequest.Level.NORMAL);
        if (upgradeMode == 0) {
            BluetoothClientHolder.getInstance().getBluetoothClient().disconnect(pairBean.address);
        } else if (upgradeMode == 1) {
            updateFirmwareInfo();
        }

        OtaStatHelper.getInstance().statSuccess(pairBean.devId, pairBean.productId, otaStartTime, otaFirmwareVersion);
        otaInProgress.set(false);
        L.d(LOG_TAG,"upgradeSuccess() called with:" );
        if (upgradeListener != null) {
            upgradeListener.onSuccess();
        }
    }

    /**
     * Each progress report restarts the 15 s watchdog, so 307 fires only after 15 s pass with no
     * progress at all.
     */
    private void notifyUpgradePercent(int percent) {
        L.i(LOG_TAG, "upgradePercent: percent = " + percent);
        handler.removeMessages(307);
        handler.sendEmptyMessageDelayed(307, UPGRADE_WATCHDOG_MS);
        if (upgradeListener != null) {
            upgradeListener.onUpgrade(percent);
        }
    }

    /**
     * Empty results and the literal "{}" are not published.
     */
    private void reportDpData(String result) {
        if (TextUtils.isEmpty(result) || TextUtils.equals(result, "{}")) {
            return;
        }
        DeviceEventPublisher.postDpsUpdate(pairBean.devId, result);
    }

    /**
     * A null devId skips the update. Failure is only logged and does not affect the upgrade
     * result.
     */
    private void updateFirmwareInfo() {
        if (pairBean.devId == null) {
            return;
        }
        deviceBusiness.updateDevice(pairBean.devId, pairBean.dv, pairBean.pv, pairBean.mv, new Business.ResultListener<Boolean>() {
            @Override
            public void onFailure(BusinessResponse businessResponse, Boolean aBoolean, String s) {
                L.d(LOG_TAG, "firmwareUpgradeInfoUpdate onFailure " + "code = " + businessResponse.getErrorCode() + ", msg = " + businessResponse.getErrorMsg());
            }

            @Override
            public void onSuccess(BusinessResponse businessResponse, Boolean aBoolean, String s) {
                L.d(LOG_TAG, "firmwareUpgradeInfoUpdate isSuccess  = " + aBoolean);
            }
        });
    }

    /**
     * On success it may refresh devName, updates location, announces the added device and posts
     * 117, which moves to ACTION_ACTIVATE. On error it posts 116, which fails the attempt.
     */
    private void queryDeviceInfo() {
        ModuleBusiness.INSTANCE.queryDev(pairBean.devId, new ITuyaDataCallback<DeviceBean>() {
            @Override
            public void onSuccess(DeviceBean bean) {

                if (bean != null) {
                    pairBean.devName = bean.name;
                }
                deviceBusiness.updateLocation(pairBean.devId);
                ConfigEventSender.sendDeviceAdded(TuyaBleManager.INSTANCE.getHomeId(), pairBean.devId);
                handler.sendEmptyMessage(117);
            }

            @Override
            public void onError(String errorCode, String errorMsg) {
                handler.sendEmptyMessage(116);
            }

        });

    }

    /**
     * The flag is cleared before the call, so each activation triggers at most one removal. The
     * result is only logged.
     */
    private void removeDeviceIfPending() {
        if (unbindPending) {
            unbindPending = false;
            ModuleBusiness.INSTANCE.removeDevice(pairBean.devId, new IResultCallback() {
                @Override
                public void onError(String code, String error) {
                    L.d(LOG_TAG, "unbind onError() called with: code = [" + code + "], error = [" + error + "]");
                }

                @Override
                public void onSuccess() {
                    L.d(LOG_TAG,"unbind onSuccess: ");
                }
            });
        }
    }

    /**
     * The common failure path for message codes. It drops the link with both client calls, undoes
     * a pending activation, then reports the code with its description to listeners.
     */
    private void handleErrorCode(int what) {
        String errorDescription = ErrorCode.getErrorDescription(what);
        L.i(LOG_TAG, "onErrorPrint() called with: code = [" + what + "],msg = [" + errorDescription + "], disconnect address = " + pairBean.address);
        BluetoothClientHolder.getInstance().getBluetoothClient().onlyDisconnect(pairBean.address);
        BluetoothClientHolder.getInstance().getBluetoothClient().disconnect(pairBean.address);
        removeDeviceIfPending();
        notifyConfigError(what, errorDescription);
    }

    /**
     * Writes without response. A failed write is retried until retry reaches 3, so there are at
     * most four attempts (retry 0 to 3) before the queue gets interruptWrite(false). Any success
     * releases the queue with true.
     */
    private void writeNoResponseWithRetry(final int retry, final UUID service, final UUID characteristicUuid, final byte[] bytes) {
        BluetoothClientHolder.getInstance().getBluetoothClient().writeNoRsp(pairBean.address, service, characteristicUuid, bytes, new BleWriteResponse() {
            @Override
            public void onResponse(int code) {
                L.i(LOG_TAG, "onResponse: code = " + code);
                if (code == 0) {
                    requestQueue.interruptWrite(true);

                } else {
                    if (retry < 3) {
                        L.e(LOG_TAG,"writeNoResponse() called with: retry = [" + retry + "], service = [" + service + "], character = [" + characteristicUuid + "], frame = [" + ByteHexFormatter.toHexString(bytes) + "]");
                        writeNoResponseWithRetry(retry + 1, service, characteristicUuid, bytes);
                    } else {
                        requestQueue.interruptWrite(false);
                    }

                }
            }
        });

    }

    /**
     * CONFIG_WAIT arms the 121 timeout before calling onConfigStart, so the subclass step must
     * finish, or something must remove 121, within 10 s. The OTA step arms a first 30 s watchdog
     * and switches the queue to BLOCK before onOtaStart.
     */
    private void handleStepAction(int action) {
        switch (action) {
            case ACTION_CONFIG_WAIT:
                handler.sendEmptyMessageDelayed(121, RESET_TIMEOUT_MS);
                onConfigStart();
                break;
            case ACTION_ACTIVATE:
                onActivateStart();
                break;
            case ACTION_FINISH:
                onFinish();
                break;
            case ACTION_OTA:
                // A second start while an upgrade runs is ignored, so the running watchdog and
                // listener stay in place.
                if (otaInProgress.get()) {
                    L.e(LOG_TAG,"already in ota ing");
                    return;
                }
                handler.sendEmptyMessageDelayed(307, 30_000);
                otaInProgress.set(true);
                requestQueue.setLevel(XRequest.Level.BLOCK);
                onOtaStart();
                break;
            default:
                break;
        }
    }

    /**
     * Stores the upgrade settings, then posts 301 so the upgrade starts on the handler thread.
     */
    public void startUpgrade(int mode, String firmwareVersion, OnBleUpgradeListener listener) {
        this.upgradeMode = mode;
        this.otaFirmwareVersion = firmwareVersion;
        this.upgradeListener = listener;

        handler.sendEmptyMessage(301);
    }

    /**
     * Null and duplicate listeners are ignored.
     */
    @Override
    public void addStateListener(DeviceCallback listener) {
        if (listener != null && !deviceListeners.contains(listener)) {
            deviceListeners.add(listener);
        }
    }

    @Override
    public void removeStateListener(DeviceCallback listener) {
        deviceListeners.remove(listener);
    }

    @Override
    public void addTransferListener(OnBleDataTransferListener transferListener) {
        if (transferListener != null && !dataTransferListeners.contains(transferListener)) {
            dataTransferListeners.add(transferListener);
        }
    }

    /**
     * Null is ignored. Removing a listener that is absent has no effect.
     */
    @Override
    public void removeTransferListener(OnBleDataTransferListener transferListener) {
        if (transferListener != null) {
            dataTransferListeners.remove(transferListener);
        }
    }

    /**
     * Must run before any connect: it fills pairBean for this device and registers the link-status
     * listener for the given address. A non-empty devId marks the device as paired, and oldDevId
     * is always reset.
     */
    @Override
    public void configureChannel(boolean directly, boolean isForce, String address, int deviceType, String loginKey, String devId, String uuid, String productId, String devName, boolean isBind, boolean isShare, Map<String, Object> extra) {
        pairBean.directly = directly;
        pairBean.isForce = isForce;
        pairBean.address = address;
        pairBean.deviceType = deviceType;
        pairBean.loginKey = loginKey;
        pairBean.devId = devId;
        pairBean.isPaired = !TextUtils.isEmpty(devId);
        pairBean.uuid = uuid;
        pairBean.productId = productId;
        pairBean.devName = devName;
        pairBean.oldDevId = "";
        pairBean.isBind = isBind;
        pairBean.isShare = isShare;
        BluetoothClientHolder.getInstance().getBluetoothClient().registerConnectStatusListener(pairBean.address, connectStatusListener);
    }

    @Override
    public void sendController(ControllerBean bean) {

    }

    @Override
    public void unbindDevice() {

    }

    @Override
    public String getDevId() {
        return pairBean.devId;
    }

    @Override
    public String getUuid() {
        return pairBean.uuid;
    }

    @Override
    public int getConnectType() {
        return pairBean.deviceType;
    }

    /**
     * Only flushes the dps cache.
     */
    @Override
    public void resetDevice() {
        dpCache.flushVirtualDevCache();
    }

    public void release() {

    }

    /**
     * Starts or reuses a connection. An empty address is only logged, and an attempt already in
     * progress is left alone. A successful, still-connected link re-reports success from cache
     * without reconnecting. Every other case starts connectGatt.
     */
    @Override
    public void disconnect2() {
        L.i(LOG_TAG, "connectDevice() called address = " + pairBean.address + ",isDirectly = " + pairBean.directly);
        logInfo("connectDevice() called  address = " + pairBean.address + ",isDirectly = " + pairBean.directly);
        if (TextUtils.isEmpty(pairBean.address)) {
            L.e(LOG_TAG, "checkAddress: address is null,");
        } else if (status.get() == STATUS_CONFIG_ING) {
            L.i(LOG_TAG, "connectDevice: already for STATUS_CONFIG_ING");
        } else if (status.get() == STATUS_CONFIG_SUCCESS && isGattConnected()) {
            L.i(LOG_TAG, "connectDevice: STATUS_CONFIG_CONNECT_SUCCESS");
            notifyConfigSuccessFromCache();
        } else {
            connectGatt();
        }
    }

    /**
     * handleConfigDisconnect runs first, so a link that dropped after success is reported and
     * status becomes CONFIG_FAIL before it is read.
     */
    @Override
    public boolean isConnected() {
        handleConfigDisconnect();
        return status.get() == STATUS_CONFIG_SUCCESS;
    }

    /**
     * True only while an attempt is in progress. The register and activate callbacks use it to
     * drop late results.
     */
    @Override
    public boolean isOnline() {
        return status.get() == STATUS_CONFIG_ING;
    }

    @Override
    public long getLastActiveTime() {
        return lastActiveTime;
    }

    @Override
    public String getDevName() {
        return pairBean.devName;
    }

    /**
     * Posts 113, which handleMessage routes to handleErrorCode.
     */
    @Override
    public void reconnect() {
        handler.sendEmptyMessage(113);
    }

    /**
     * Requests without a service default to the config service and the data characteristic. After
     * queuing, the link is checked so a drop after success gets reported.
     */
    public void sendRequest(XRequest request) {
        if (request.getServiceUuid() == null) {
            request.setServiceUuid(getConfigServiceUuid());
            request.setCharUuid(getDataCharUuid());
        }
        requestQueue.addRequest(request);
        handleConfigDisconnect();
    }

    /**
     * Clears every pending message first so no timer fires later. handleErrorCode(1) then
     * disconnects and notifies listeners, and the link-status listener is removed last.
     */
    public void destroy() {
        handler.removeCallbacksAndMessages(null);
        handleErrorCode(1);
        BluetoothClientHolder.getInstance().getBluetoothClient().unregisterConnectStatusListener(pairBean.address, connectStatusListener);
    }

    /**
     * Overridable UUIDs used by discovery, notification setup and request defaults.
     */
    public UUID getConfigServiceUuid() {
        return BleUuids.SERVICE_1910;
    }

    public UUID getConfigCharUuid() {
        return BleUuids.CHAR_2B10;
    }

    public UUID getDataCharUuid() {
        return BleUuids.CHAR_2B11;
    }

    /**
     * Dispatches the step and failure codes posted by this class, its callbacks and subclasses.
     * Failure codes go to handleErrorCode. The others move to the next step or handle upgrade
     * events.
     */
    @Override
    public boolean handleMessage(Message msg) {
        L.i(LOG_TAG, "handleMessage: msg.what = " + msg.what + ", codeMsg = " + ErrorCode.getErrorName(msg.what));
        logInfo("handleMessage: msg.what = " + msg.what + ", codeMsg = " + ErrorCode.getErrorName(msg.what));
        switch (msg.what) {
            case 101:
                handler.removeMessages(121);
                handleErrorCode(msg.what);
                break;
            case 102:
                handler.removeMessages(121);
                registerDevice();
                break;
            // Each of these codes ends the attempt with itself as the error code.
            case 103:
            case 105:
            case 110:
            case 111:
            case 112:
            case 113:
            case 114:
            case 115:
            case 116:
            case 123:
            case 200:
            case 201:
            case 203:
            case 210:
                handleErrorCode(msg.what);
                break;
            case 104:
                activateDevice();
                break;
            case 106:
                queryDeviceInfo();
                break;
            case 107:
                L.i(LOG_TAG, "handleMessage: config fail");
                handleErrorCode(msg.what);
                break;
            // Pairing finished: clearing unbindPending keeps the activated device. Success is
            // reported, firmware info is pushed, and the subclass finish step runs.
            case 108:
                unbindPending = false;
                notifyConfigSuccessFromCache();
                updateFirmwareInfo();
                handleStepAction(ACTION_FINISH);
                break;
            case 117:
                handler.removeMessages(121);
                handleStepAction(ACTION_ACTIVATE);
                break;
            // Fires when the config-wait step did not reach 117, 122, 101 or 102 within
            // RESET_TIMEOUT_MS. It clears the value stored under uuid before failing.
            case 121:
                DataKV.INSTANCE.saveV(pairBean.uuid, "");
                handleErrorCode(msg.what);
                break;
            case 122:
                handler.removeMessages(121);
                break;
            case 202:
                enableConfigNotify();
                break;
            case 204:
                enableOtaNotify();
                break;
            case 205:
                handleStepAction(ACTION_CONFIG_WAIT);
                break;
            // Posted by connectDevice2. directly is cleared so listeners get 207 rather than 206.
            case 207:
                pairBean.directly = false;
                handleErrorCode(msg.what);
                break;
            // msg.obj must be a Result, or the cast throws.
            case 300:
                reportDpData(String.valueOf(((Result) msg.obj).getObj()));
                break;
            case 301:
                handleStepAction(ACTION_OTA);
                break;
            case 304:
                upgradeFail();
                break;
            case 305:
                upgradeSuccess();
                break;
            // Passes the subclass's getUpgradeMode value as the percent.
            case 306:
                notifyUpgradePercent(getUpgradeMode());
                break;
            case 307:
                otaErrorCode = "BLE_OTA_TIME_OUT";
                logError("ota update timeout ");
                upgradeFail();
                break;
            default:
                break;
        }
        // Returning false lets the Handler's own handleMessage run after this callback.
        return false;
    }

    @Override
    public void connectDevice2() {
        handler.sendEmptyMessage(207);
    }

    public boolean isOtaInProgress() {
        return otaInProgress.get();
    }

    /**
     * Null or empty frames are dropped. Every listener receives the same array.
     */
    public void notifyDataReceived(byte[] data) {
        if (data == null || data.length == 0) {
            return;
        }

        synchronized (dataTransferListeners) {
            List<OnBleDataTransferListener> dataTransferListeners = new ArrayList<>(
                    this.dataTransferListeners);
            for (OnBleDataTransferListener listener : dataTransferListeners) {
                listener.onReceive(data);
            }
        }
    }

    @Override
    public BLEDpResponseBean getLastDpResponse() {
        return dpCache.getResponseBean();
    }

    /**
     * The result arrives later through the listener, with success meaning code 0. The return value
     * is always 0.
     */
    @Override
    public int startRssiQuery(final BleRssiListener rssiListener) {
        BluetoothClientHolder.getInstance().getBluetoothClient().readRssi(pairBean.address, new BleReadRssiResponse() {
            @Override
            public void onResponse(int code, Integer data) {
                if (rssiListener != null) {
                    rssiListener.onResult(code == 0, data);
                }
            }
        });
        return 0;
    }

    @Override
    public void onPrepareWrite() {
        logInfo(requestQueue.getCurrentRequest().toString());
    }

    /**
     * Returns false without writing when the address is empty, an id is null or the link is down.
     * Otherwise it returns true once the write is submitted, and the callback releases the queue
     * with whether the code was 0.
     */
    @Override
    public boolean writeCharacteristic(UUID service, UUID characteristicUuid, final byte[] bytes) {
        L.v(LOG_TAG, "writeFrame frame =[" + ByteHexFormatter.toHexString(bytes) + "],character = " + characteristicUuid);
        if (TextUtils.isEmpty(pairBean.address) || service == null || characteristicUuid == null) {
            return false;
        }
        if (!isGattConnected()) {
            return false;
        }
        BluetoothClientHolder.getInstance().getBluetoothClient().write(pairBean.address, service, characteristicUuid, bytes, new BleWriteResponse() {
            @Override
            public void onResponse(int code) {
                L.i(LOG_TAG, "onResponse: code = " + code);
                logInfo("writeFrame frame =[" + ByteHexFormatter.toHexString(bytes) + "] response code = " + code);
                requestQueue.interruptWrite(code == 0);
            }
        });
        return true;
    }

    /**
     * Uses the same checks as writeCharacteristic, then hands off to the retrying write starting
     * at attempt 0.
     */
    @Override
    public boolean writeCharacteristicNoResponse(UUID service, UUID characteristicUuid, byte[] bytes) {
        L.v(LOG_TAG, "writeFrameNoResponse frame =[" + ByteHexFormatter.toHexString(bytes) + "],character = " + characteristicUuid);
        if (TextUtils.isEmpty(pairBean.address) || service == null || characteristicUuid == null) {
            return false;
        }
        if (!isGattConnected()) {
            return false;
        }
        writeNoResponseWithRetry(0, service, characteristicUuid, bytes);
        return true;
    }

    /**
     * Both logInfo and logError write to the BLE logger keyed by the device address.
     */
    public void logInfo(String message) {
        BleLogger.INSTANCE.logBle(pairBean.address, message);
    }

    public void logError(String message) {
        BleLogger.INSTANCE.logBle(pairBean.address, message);
    }

    /**
     * Reports a delete result for pairBean.devId.
     */
    public void updateDeviceState(boolean success, String message) {
        MeshLogReporter.reportDeleteResult(pairBean.devId, success, message);
    }

    @Override
    public void stopActivator() {

    }

    /**
     * Receives every notification from both subscriptions.
     */
    public abstract void onFrameReceived(UUID service, UUID characteristic, byte[] frame);

    /**
     * Runs after notifications are enabled, with the 121 timeout already armed.
     */
    public abstract void onConfigStart();

    /**
     * Runs after device info is fetched (117).
     */
    public abstract void onActivateStart();

    /**
     * Runs after pairing completes (108).
     */
    public abstract void onFinish();

    /**
     * Runs after otaInProgress is set and the queue is switched to BLOCK.
     */
    public abstract void onOtaStart();

    /**
     * Read on code 306 and passed to notifyUpgradePercent as the percent.
     */
    public abstract int getUpgradeMode();


}
