/*
 * Runs one Bluetooth LE device through two flows: first-time activation, and reconnecting to a
 * device that is already registered. It also sends dp commands and raw data, runs firmware
 * upgrades and reports dp reports and disconnects. sendController stores the ControllerBean and
 * builds a ProtocolDelegate for it. destroy starts the activation chain: GATT connect, auth key,
 * device info, register, activate, query, pair. unbindDevice starts the shorter reconnect chain:
 * GATT connect, device info, pair. Every step hands its result to the next through callbacks.
 * Failures go through handleError, which disconnects and may remove a half-activated device. The
 * outcome reaches every DeviceCallback listener, and connectStatus plus a 60-second handler
 * message (111) guard each flow.
 */
package com.tuya.sdk.bluetooth;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.alibaba.fastjson.JSON;
import com.tuya.sdk.ble.core.analysis.BleConfigStatHelper;
import com.tuya.sdk.ble.core.analysis.BleConnectStatHelper;
import com.tuya.sdk.ble.core.bean.BLEActiveBean;
import com.tuya.sdk.ble.core.bean.BLEDpResponseBean;
import com.tuya.sdk.ble.core.bean.BLERegisterBean;
import com.tuya.sdk.ble.core.business.ModuleBusiness;
import com.tuya.sdk.ble.core.connect.bean.AuthKeyBean;
import com.tuya.sdk.ble.core.controller.bean.ControllerBean;
import com.tuya.sdk.ble.core.open.TuyaBleManager;
import com.tuya.sdk.ble.core.utils.DataKV;
import com.tuya.smart.android.ble.api.BleRssiListener;
import com.tuya.smart.android.ble.api.ConfigErrorBean;
import com.tuya.smart.android.ble.api.DataChannelListener;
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
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * BLE 设备控制器：负责配网激活、连接、dp 下发及固件升级
 */
public class BleDeviceController implements BleChannel, Handler.Callback {

    public static final String LOG_TAG = "tyble_BleDeviceController";


    public static final long CONFIG_TIMEOUT_MS = 60 * 1000;

    /**
     * Only IDLE is set at construction. connectGatt sets CONFIG_ING, notifyConfigSuccess sets
     * CONFIG_CONNECT_SUCCESS, and notifyDisconnect or notifyConfigError set DISCONNECTED. Nothing
     * here returns the state to IDLE.
     */
    public static final int STATUS_IDLE = 0;
    public static final int STATUS_CONFIG_ING = 1;
    public static final int STATUS_CONFIG_CONNECT_SUCCESS = 2;
    public static final int STATUS_DISCONNECTED = 3;


    /**
     * Null until sendController runs, and nearly every method dereferences it and connection.
     * sendController must therefore be called before any connect, send or query call.
     */
    public ControllerBean controllerBean;
    public ProtocolDelegate connection;
    /**
     * Callbacks for every outcome. The notify methods copy this list into a snapshot under its
     * monitor before iterating, so a listener that adds itself during a callback is not visited in
     * that round.
     */
    public final List<DeviceCallback> listeners = new CopyOnWriteArrayList<>();

    /**
     * Read by the guards in destroy, unbindDevice and isConnected. Written at each flow
     * transition.
     */
    public AtomicInteger connectStatus = new AtomicInteger(STATUS_IDLE);
    /**
     * Stamped when a connect starts, when the GATT connect result arrives, when a command is sent
     * and when a flow succeeds. getLastActiveTime returns it.
     */
    public long lastActionTime = 0;
    public SafeHandler handler;
    /**
     * Set true once the server activation succeeds and false again once pairing succeeds or a new
     * connect starts. If an error arrives between those points, unbindIfNeeded removes the device
     * from the server.
     */
    public boolean needUnbind = false;
    /**
     * Filled only when a server reply in fetchAuthKey or activeDevice carries an error code.
     * notifyConfigError passes it to the listeners and then clears it.
     */
    public ConfigErrorBean configError = null;

    /**
     * Gets the same handler as this controller, so its messages reach handleMessage.
     */
    public DpsCache statReporter;
    /**
     * Non-null from startUpgrade until its success or error callback clears it. sendCommand
     * refuses dps while it reports running.
     */
    public OtaHelper otaUpgrader;
    public DeviceBleBusiness business;


    /**
     * 蓝牙连接状态监听器
     */
    public ConnectStateListener connectStatusListener = new ConnectStateListener() {
        // A DISCONNECT or CONNECT_BREAK first tears down state via notifyDisconnect, then reports
        // CONNECT_BREAK for both. Any other state string is forwarded unchanged as a status
        // message.
        @Override
        public void onStateChanged(String s, String state) {
            L.d(LOG_TAG, "onBleConnectStatusChangeListener state:" + state);
            if (TextUtils.equals(state, "DISCONNECT") || TextUtils.equals(state, "CONNECT_BREAK")) {
                notifyDisconnect();
                notifyConfigStatus("CONNECT_BREAK");
            } else {
                notifyConfigStatus(state);
            }
        }
    };

    /**
     * Dp数据接收监听器
     */
    public DpResponseCallback dpsListener = new DpResponseCallback() {
        @Override
        public void onResult(DpResponseResult response) {
            // Each dp response from the delegate goes to statReporter, keyed by the response's
            // code and status.
            L.d(LOG_TAG, "onBleDpsReceiveListener dps:" + JSON.toJSONString(response));
            reportDps(response);
        }
    };

    /**
     * 设备请求监听器
     */
    public ResultListener requestListener = new ResultListener() {
        @Override
        public void onResult(MeshResultHolder request) {
            // A time request from the device is answered with the server time through syncTime.
            L.d(LOG_TAG, "onBleDeviceRequestListener dps:" + JSON.toJSONString(request));
            syncTime(request);
        }
    };

    @Override
    public boolean handleMessage(@NonNull Message msg) {
        L.i(LOG_TAG,
            "handleMessage: msg.what = " + msg.what + ", codeMsg = " + ErrorCode.getErrorName(msg.what));
        logDebug("handleMessage: msg.what = " + msg.what + ", codeMsg = " + ErrorCode.getErrorName(msg.what));
        // Only codes 111, 300, 302 and 303 are handled; all others are ignored. The method returns
        // false for every code.
        switch (msg.what) {
            // 111 is the delayed message posted by connectGatt. If no success, disconnect or error
            // removes it first, it fails the flow with isConfig true.
            case 111:
                handleError(msg.what, true);
                break;
            // 300 carries a Result whose object is turned into a string and published as a dps
            // update through cacheDps.
            case 300:
                Result result = (Result)msg.obj;
                String dpsData = String.valueOf(result.getObj());
                cacheDps(dpsData);
                break;
            // Both codes are passed to the running upgrader. With no upgrade in progress they are
            // dropped.
            case 303:
            case 302:
                if (otaUpgrader != null) {
                    otaUpgrader.handleStatus(msg.what);
                }
                break;
            default:
                break;
        }
        return false;
    }

    public BleDeviceController() {
        super();
        initComponents();
    }

    private void initComponents() {
        // The handler is bound to the main looper. The same instance serves the config timeout,
        // DpsCache and any OtaHelper built later.
        handler = new SafeHandler(Looper.getMainLooper(), this);
        business = new DeviceBleBusiness();
        statReporter = new DpsCache(handler);
    }

    @Override
    public void sendController(ControllerBean controllerBean) {
        // Replaces the bean and builds a fresh delegate each time. Listeners and status on this
        // controller are kept.
        this.controllerBean = controllerBean;

        createConnection();
    }

    /**
     * 根据设备类型创建连接组件
     */
    private void createConnection() {
        // deviceType 100, 102 and 400 each pick their own delegate; every other value, including
        // 0, falls back to P2SecurityDelegate.
        switch (controllerBean.deviceType) {
            case 100:
                connection = new P1NormalDelegate(controllerBean.address);
                break;
            case 102:
                connection = new P1SecurityDelegate(controllerBean.address);
                break;
            case 400:
                connection = new ProtocolSecurityDelegate(controllerBean.address);
                break;
            default:
                connection = new P2SecurityDelegate(controllerBean.address);
                break;
        }
        // The three listeners are registered on the new delegate only. A delegate replaced by a
        // later sendController keeps its own references to them.
        connection.sendController(connectStatusListener);
        connection.addStateListener(dpsListener);
        connection.setDataListener(requestListener);
    }

    /**
     * Starts the activation chain. It returns early without notifying when the address is empty,
     * and also when a flow is already in CONFIG_ING. If the device is already connected and GATT
     * reports a live link, it only repeats the success notice with isNetConfig true.
     */
    @Override
    public void destroy() {
        L.i(LOG_TAG,
            "activator() called address = " + controllerBean.address + ",isDirectly = " + controllerBean.directly);
        logDebug("activator() called  address = " + controllerBean.address + ",isDirectly = " + controllerBean.directly);
        if (TextUtils.isEmpty(controllerBean.address)) {
            L.e(LOG_TAG, "connectDevice: address is null.");
            return;
        }
        if (connectStatus.get() == STATUS_CONFIG_ING) {
            L.i(LOG_TAG, "connectDevice: already for STATUS_CONFIG_ING");
            return;
        }
        if (connectStatus.get() == STATUS_CONFIG_CONNECT_SUCCESS && isGattConnected()) {
            L.i(LOG_TAG, "connectDevice: STATUS_CONFIG_CONNECT_SUCCESS");
            notifyConfigSuccess(true);
            return;
        }
        // The second argument is true for every deviceType except 100.
        BleConfigStatHelper.INSTANCE.configStatStart(controllerBean.uuid, controllerBean.deviceType != 100);
        connectGatt(new ResultCallback<String>() {
            @Override
            public void onError(int code, String error) {
                L.d(LOG_TAG, "activator connectDevice onError code:" + code + ", msg:" + error);
                lastActionTime = System.currentTimeMillis();
                handleError(code, true);
            }

            @Override
            public void onSuccess(String data) {
                L.d(LOG_TAG, "activator connectDevice onSuccess data:" + data);
                lastActionTime = System.currentTimeMillis();

                // When the delegate reports online, the server auth key is fetched first. Its
                // random value then feeds loginAndFetchDeviceInfo. Otherwise device info is
                // fetched at once with no random value.
                if (connection.isOnline()) {
                    fetchAuthKey();
                } else {
                    loginAndFetchDeviceInfo(null);
                }
            }
        });
    }

    /**
     * Cancels through the common error path with code 113, so the link is dropped and any
     * half-done activation is unbound.
     */
    @Override
    public void stopActivator() {
        handleError(113, true);
    }

    /**
     * Runs the reconnect chain with the same three guards as destroy, but reports to connect
     * statistics and passes false on the early success path.
     */
    @Override
    public void unbindDevice() {
        L.i(LOG_TAG,
            "connect() called address = " + controllerBean.address + ",isDirectly = " + controllerBean.directly);
        logDebug("connect() called  address = " + controllerBean.address + ",isDirectly = " + controllerBean.directly);
        if (TextUtils.isEmpty(controllerBean.address)) {
            L.e(LOG_TAG, "connectDevice: address is null.");
            return;
        }
        if (connectStatus.get() == STATUS_CONFIG_ING) {
            L.i(LOG_TAG, "connectDevice: already for STATUS_CONFIG_ING");
            return;
        }
        if (connectStatus.get() == STATUS_CONFIG_CONNECT_SUCCESS && isGattConnected()) {
            L.i(LOG_TAG, "connectDevice: STATUS_CONFIG_CONNECT_SUCCESS");
            notifyConfigSuccess(false);
            return;
        }
        // Only the stored login key is given to the delegate. Server key and random stay null,
        // because this path skips the auth key request.
        connection.updateAuthInfo(controllerBean.loginKey, null, null);
        BleConnectStatHelper.INSTANCE.connectStatStart(controllerBean.uuid, controllerBean.deviceType != 100,
            controllerBean.directly);
        connectGatt(new ResultCallback<String>() {
            @Override
            public void onError(int code, String error) {
                L.d(LOG_TAG, "connect connectDevice onError code:" + code + ", msg:" + error);
                lastActionTime = System.currentTimeMillis();
                handleError(code, false);
            }

            @Override
            public void onSuccess(String data) {
                L.d(LOG_TAG, "connect connectDevice onSuccess data:" + data);
                lastActionTime = System.currentTimeMillis();
                fetchDeviceInfoAndPair();
            }
        });
    }

    @Override
    public void reconnect() {

    }

    /**
     * Clears directly before failing with 207. notifyConfigError therefore reports 207 itself
     * instead of replacing it with 206.
     */
    @Override
    public void connectDevice2() {
        controllerBean.directly = false;
        handleError(207, false);
    }

    @Override
    public String getDevId() {
        return controllerBean.devId;
    }

    @Override
    public String getUuid() {
        return controllerBean.uuid;
    }

    @Override
    public int getConnectType() {
        return controllerBean.deviceType;
    }

    /**
     * Unbind and factory reset go straight to the delegate, wrapped by createResultCallback with
     * an operation name.
     */
    @Override
    public void unbind(final IResultCallback iControlCallback) {
        connection.unbindDevice(createResultCallback("unbindDevice", iControlCallback));
    }

    @Override
    public void resetFactory(final IResultCallback iControlCallback) {
        connection.resetDevice(createResultCallback("resetDevice", iControlCallback));
    }

    /**
     * Rejects the call while an upgrade is running. It also rejects dps that encode to no ids, or
     * that are missing ids, types or values. Both rejections report through iControlCallback
     * without touching the link.
     */
    @Override
    public void sendCommand(String protocol, final String dps, final IResultCallback iControlCallback) {
        L.i(LOG_TAG, "sendDps() called with: dps = [" + dps + "], iControlCallback = [" + iControlCallback + "]");
        logDebug("[publish] dps = " + dps);
        if (null != otaUpgrader && otaUpgrader.isRunning()) {
            iControlCallback.onError("error", "now is upgrade ota");
            L.e(LOG_TAG, "now is upgrade ota");
            logDebug("[send][error]now is upgrade ota");
            return;
        }
        DpPackageEncoder.DpEncodeResult buildResult = DpPackageEncoder.encodeDps(protocol, dps);
        if (null == buildResult.dpIds || buildResult.dpTypes == null || buildResult.dpValues == null || buildResult.dpIds.size() == 0) {
            L.e(LOG_TAG, "sendDps dpIdList is empty");
            logDebug("[publish]no dps or dps is invalid");
            iControlCallback.onError("error", "no dps or dps is invalid");
            return;
        }
        connection.sendEncodedDps(buildResult, new ResultCallback<Boolean>() {
            @Override
            public void onError(int code, String error) {
                L.e(LOG_TAG, "publishDps onError code:" + code + ", msg:" + error);
                logDebug("[publish] error " + error);
                iControlCallback.onError("error", error);
            }

            @Override
            public void onSuccess(Boolean data) {
                L.d(LOG_TAG, "publishDps onSuccess() called");
                logDebug("[publish] onSuccess ");
                iControlCallback.onSuccess();
            }
        });
        // The timestamp is updated once the send is queued, before its result arrives and whatever
        // that result is.
        lastActionTime = System.currentTimeMillis();
    }

    @Override
    public void release() {

    }

    /**
     * connectDevice2Check runs first. If status is success but GATT is no longer connected, that
     * check reports error 209 and sets DISCONNECTED, so this then returns false.
     */
    @Override
    public boolean isConnected() {
        connectDevice2Check();
        return connectStatus.get() == STATUS_CONFIG_CONNECT_SUCCESS;
    }

    /**
     * Null and already registered listeners are skipped, so each listener appears at most once.
     */
    @Override
    public void addStateListener(DeviceCallback listener) {
        if (null != listener && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    @Override
    public void removeStateListener(DeviceCallback listener) {

    }

    /**
     * Builds and starts an OtaHelper on the current delegate and handler.
     */
    @Override
    public void startUpgrade(final String address, final int otaType, String binUrl, OnBleUpgradeListener listener) {
        otaUpgrader = new OtaHelper.Builder().setHandler(handler).setUpgradeController(connection).setAddress(controllerBean.productId).setOtaType(otaType).setDevId(binUrl).setPackagePath(address).setUpgradeListener(listener).setResultCallback(new OtaHelper.OtaCallback() {
            @Override
            public void onSuccess2(long size, String version) {
                L.d(LOG_TAG, "otaHelper onSuccess size:" + size + ", version:" + version);
                BleLogger.INSTANCE.logUpgrade(controllerBean.address, "upgradeSuccess");
                // On success, otaType 0 drops the link and otaType 1 pushes the stored firmware
                // fields to the server. Other types do neither.
                if (otaType == 0) {
                    connection.disconnectBle();
                } else if (otaType == 1) {
                    updateFirmwareInfo();
                }
                OtaStatHelper.getInstance().statSuccess(controllerBean.devId, controllerBean.productId, size, version);
                otaUpgrader = null;
            }

            @Override
            public void onError(String error, long size, String version) {
                L.e(LOG_TAG, "otaHelper onFailure errorMsg:" + error + ", size:" + size + ", version:" + version);
                BleLogger.INSTANCE.logUpgrade(controllerBean.address, "upgradeFail() called with: msg");
                // A failed upgrade always drops the link. Both outcomes clear otaUpgrader so dp
                // sending is allowed again.
                connection.disconnectBle();
                OtaStatHelper.getInstance().statFail(controllerBean.devId, controllerBean.productId, error, size, version);
                otaUpgrader = null;
            }

            @Override
            public void onStep(int step) {
                OtaStatHelper.getInstance().startOtaStat(controllerBean.devId, controllerBean.deviceType, otaType, step);
            }
        }).build();
        otaUpgrader.start();
    }

    private ResultCallback<Boolean> createResultCallback(String operation, final IResultCallback callback) {
        return new BleDeviceCallback(this, operation, callback);
    }

    /**
     * Clears every pending message on the handler, not only 111, then fails with code 1 as a
     * connect error.
     */
    void onConfigTimeout() {
        handler.removeCallbacksAndMessages(null);
        handleError(1, false);
    }

    private void notifyConfigStatus(String status) {
        // 通知所有监听器状态变化
        synchronized (listeners) {
            // Iterating a copy lets a listener change the list during its callback without
            // affecting this round.
            ArrayList<DeviceCallback> deviceCallbacks = new ArrayList<>(listeners);
            for (DeviceCallback listener : deviceCallbacks) {
                listener.onMessage(controllerBean.devId, status);
            }
        }
    }

    /**
     * True only while a flow is in progress. The server callbacks check it and drop replies that
     * arrive after the flow has ended or failed.
     */
    @Override
    public boolean isOnline() {
        return connectStatus.get() == STATUS_CONFIG_ING;
    }

    @Override
    public String getDevName() {
        return null;
    }

    @Override
    public long getLastActiveTime() {
        return lastActionTime;
    }

    /**
     * Only the cached dp state in statReporter is cleared. The link and the server binding are
     * untouched.
     */
    @Override
    public void resetDevice() {
        statReporter.clearCache();
    }

    @Override
    public void configureChannel(boolean flag, boolean isMqttRequest, String devId, int deviceType, String netWorkType, String uuid, String category, String productId, String pv2, boolean isShare, boolean isLongPressed, Map<String, Object> extraDatas) {

    }

    @Override
    public void addDataChannelListener(DataChannelListener listener) {
        connection.setDataChannelListener(listener);
    }

    @Override
    public void close() {
        connection.reset();
    }

    @Override
    public int startRssiQuery(BleRssiListener listener) {
        return connection.readRssi2(listener);
    }

    @Override
    public BLEDpResponseBean getLastDpResponse() {
        return statReporter.getPendingResponse();
    }

    @Override
    public void addTransferListener(OnBleDataTransferListener transferListener) {
        connection.addDataTransferListener(transferListener);
    }

    @Override
    public void removeTransferListener(OnBleDataTransferListener transferListener) {
        connection.removeDataTransferListener(transferListener);
    }

    /**
     * Null or empty data is refused before reaching the delegate. iControlCallback may be null,
     * and then the refusal is silent.
     */
    @Override
    public void sendRawData(byte[] bytes, IResultCallback iControlCallback) {
        if (bytes == null || bytes.length == 0) {
            if (iControlCallback != null) {
                iControlCallback.onError("error", "data is empty");
            }
            return;
        }
        connection.sendRawData(bytes, iControlCallback);
    }

    /**
     * Enters CONFIG_ING before starting the connect, so a second destroy or unbindDevice meanwhile
     * returns early.
     */
    private void connectGatt(ResultCallback<String> resultCallback) {
        notifyConfigStatus("CONNECTING");
        logDebug("connectToGatt: ");
        connectStatus.set(STATUS_CONFIG_ING);
        lastActionTime = System.currentTimeMillis();
        // A new attempt never inherits an unbind obligation from an earlier one.
        needUnbind = false;
        // Arms the 60000 ms flow timeout. notifyConfigSuccess, notifyDisconnect and
        // notifyConfigError each remove it.
        handler.sendEmptyMessageDelayed(111, 60000);
        connection.startConnect(resultCallback);
    }

    /**
     * Asks the server for the auth key for this uuid. The reply either aborts the flow or moves it
     * on to device login.
     */
    private void fetchAuthKey() {
        business.getAuthKey(controllerBean.uuid, new Business.ResultListener<AuthKeyBean>() {
            @Override
            public void onSuccess(BusinessResponse businessResponse, AuthKeyBean authKeyBean, String s2) {
                handleSuccess(businessResponse, authKeyBean, s2);
            }

            @Override
            public void onFailure(BusinessResponse businessResponse, AuthKeyBean authKeyBean, String s) {
                handleFailure(businessResponse, authKeyBean, s);
            }

            public void handleSuccess(BusinessResponse businessResponse, AuthKeyBean authKeyBean, String s2) {
                L.d(LOG_TAG, "onSuccess() called with: businessResponse = [" + businessResponse + "], s = [" + authKeyBean + "], s2 = [" + s2 + "]");
                logDebug("onSuccess() called with: businessResponse = [" + businessResponse + "], s = [" + authKeyBean + "], s2 = [" + s2 + "]");
                // The flow may already have failed or timed out; a late reply is ignored.
                if (!isOnline()) {
                    return;
                }
                // A reply that carries an error code is a refusal. Its details are kept in
                // configError, and the flow fails with 114.
                if (!TextUtils.isEmpty(authKeyBean.getErrorCode())) {
                    configError = new ConfigErrorBean();
                    configError.devId = authKeyBean.getDevId();
                    configError.errorCode = authKeyBean.getErrorCode();
                    configError.errorMsg = authKeyBean.getErrorMsg();
                    configError.iconUrl = authKeyBean.getIconUrl();
                    configError.name = authKeyBean.getName();
                    handleError(114, true);
                } else {
                    // The encrypted server key is stored on the bean. loginAndFetchDeviceInfo
                    // hands it to the delegate with the random value.
                    controllerBean.serverAuthKey = authKeyBean.encryptedAuthKey;
                    loginAndFetchDeviceInfo(authKeyBean.random);
                }
            }

            public void handleFailure(BusinessResponse businessResponse, AuthKeyBean t, String s) {
                L.d(LOG_TAG, "onFailure() called with: businessResponse = [" + businessResponse.getErrorCode() + "], s = [" + businessResponse.getErrorMsg() + "]");
                // The key is cleared so a later attempt does not reuse a stale value.
                controllerBean.serverAuthKey = "";
                handleError(110, true);
                logDebug("[getAuthKey]onFailure() called with: businessResponse = [" + businessResponse.getErrorCode() + "], s = [" + businessResponse.getErrorMsg() + "]");
            }
        });
    }

    /**
     * randomKey is null when the delegate was not online at connect. The delegate then gets only
     * the login key and whatever server key the bean holds.
     */
    private void loginAndFetchDeviceInfo(String randomKey) {
        connection.updateAuthInfo(controllerBean.loginKey, controllerBean.serverAuthKey, randomKey);
        ScanConfigBean configBean = new ScanConfigBean();
        configBean.value = controllerBean.uuid;
        connection.fetchDeviceInfo(configBean, new ResultCallback<ProductInfoBean>() {
            @Override
            public void onSuccess(ProductInfoBean data) {
                L.d(LOG_TAG, "fetchDeviceInfoRet onSuccess data:" + JSON.toJSONString(data));
                // A device that reports itself connected to an owner stops the flow with 101,
                // unless this is a share.
                if (data.connected && !controllerBean.isShare) {
                    L.e(LOG_TAG, "dealWithResponse: FUN_SENDER_DEVICE_INFO device is already bind , stop config");
                    handleError(101, true);
                } else {
                    applyDeviceInfo(data);
                    registerDevice();
                }
            }

            @Override
            public void onError(int code, String error) {
                L.d(LOG_TAG, "fetchDeviceInfoRet onError code:" + code + ", msg:" + error);
                handleError(code, true);
            }
        });
    }

    /**
     * Unlike the activation path, this request sets enabled to true. Its result goes straight to
     * pairing with autoConnect true.
     */
    private void fetchDeviceInfoAndPair() {
        ScanConfigBean configBean = new ScanConfigBean();
        configBean.enabled = true;
        configBean.value = controllerBean.uuid;
        connection.fetchDeviceInfo(configBean, new ResultCallback<ProductInfoBean>() {
            @Override
            public void onSuccess(ProductInfoBean data) {
                L.d(LOG_TAG, "fetchDeviceInfoRet onSuccess data:" + JSON.toJSONString(data));
                applyDeviceInfo(data);
                pairDevice(buildPairRequest(true));
            }

            @Override
            public void onError(int code, String error) {
                L.d(LOG_TAG, "fetchDeviceInfoRet onError code:" + code + ", msg:" + error);
                handleError(code, false);
            }
        });
    }

    /**
     * Copies the device reply into the bean. registerDevice and activeDevice read oldDevId,
     * authKey and newAuthKey from here, and updateFirmwareInfo reads dv, pv and mv.
     */
    private void applyDeviceInfo(ProductInfoBean data) {
        controllerBean.dv = data.firmware;
        controllerBean.pv = data.version;
        controllerBean.authKey = data.uuid;
        controllerBean.oldDevId = data.model;
        controllerBean.mv = data.productId;
        controllerBean.newAuthKey = data.paired;
    }

    /**
     * Chooses how to get a devId before activation. A non-empty oldDevId is reused. A bound share
     * keeps its current devId. Otherwise the server registers the device and returns a new one.
     */
    private void registerDevice() {
        if (!TextUtils.isEmpty(controllerBean.oldDevId)) {
            controllerBean.devId = controllerBean.oldDevId;
            activeDevice();
            return;
        }
        if (controllerBean.isShare && controllerBean.isBind) {
            activeDevice();
            return;
        }
        business.registerDevice(controllerBean.newAuthKey, controllerBean.uuid, controllerBean.authKey, controllerBean.productId, controllerBean.address, new Business.ResultListener<BLERegisterBean>() {
            @Override
            public void onSuccess(BusinessResponse businessResponse, BLERegisterBean abBean, String s) {
                handleSuccess(businessResponse, abBean, s);
            }

            @Override
            public void onFailure(BusinessResponse businessResponse, BLERegisterBean bLERegisterBean, String s) {
                handleFailure(businessResponse, bLERegisterBean, s);
            }

            public void handleSuccess(BusinessResponse businessResponse, BLERegisterBean abBean, String s) {
                L.i(LOG_TAG, "onSuccess: mVirtualDevId = " + abBean.getDevId());
                logDebug("[register]onSuccess devId =  " + abBean.getDevId());
                // Replies after the flow has ended are dropped before devId is changed.
                if (!isOnline()) {
                    return;
                }
                controllerBean.devId = abBean.getDevId();
                activeDevice();
            }

            public void handleFailure(BusinessResponse businessResponse, BLERegisterBean dataBean, String s) {
                L.e(LOG_TAG, "error msg " + businessResponse.getErrorMsg());
                logDebug("[register]error msg " + businessResponse.getErrorMsg());
                handleError(103, true);
            }
        });
    }

    /**
     * Activates devId on the server. On success it derives the login key and continues to
     * queryDeviceInfo.
     */
    private void activeDevice() {
        L.i(LOG_TAG,
            "active() called mVirtualDevId = " + controllerBean.devId + ", authkey = " + MD5Util.md5AsBase64For16(controllerBean.authKey) + ",productId = " + controllerBean.productId);
        // Cleared so that a failure here reports only this step's server error, if any.
        configError = null;
        business.activeDevice(controllerBean.newAuthKey, controllerBean.devId, controllerBean.authKey, controllerBean.productId, controllerBean.pv, controllerBean.dv, controllerBean.mv, controllerBean.isShare, new Business.ResultListener<BLEActiveBean>() {
            @Override
            public void onSuccess(BusinessResponse businessResponse, BLEActiveBean abBean, String s) {
                handleSuccess(businessResponse, abBean, s);
            }

            @Override
            public void onFailure(BusinessResponse businessResponse, BLEActiveBean bLEActiveBean, String s) {
                handleFailure(businessResponse, bLEActiveBean, s);
            }

            public void handleSuccess(BusinessResponse businessResponse, BLEActiveBean abBean, String s) {
                if (!isOnline()) {
                    return;
                }
                if (!TextUtils.isEmpty(abBean.getErrorCode())) {
                    configError = new ConfigErrorBean();
                    configError.devId = abBean.getDevId();
                    configError.errorCode = abBean.getErrorCode();
                    configError.errorMsg = abBean.getErrorMsg();
                    configError.iconUrl = abBean.getIconUrl();
                    configError.name = abBean.getName();
                    handleError(114, true);
                } else {
                    // The login key is the first six characters of the returned local key. The
                    // local key is expected to hold at least that many.
                    String mLoginKey = abBean.getLocalKey().substring(0, 6);
                    logDebug("[active] active mLoginKey received");
                    controllerBean.loginKey = mLoginKey;
                    // The server now holds an active device. Until pairing succeeds, any error
                    // path removes it again.
                    needUnbind = true;
                    ActiveDeviceRecorder.record(controllerBean.devId);
                    queryDeviceInfo();
                }
            }

            public void handleFailure(BusinessResponse businessResponse, BLEActiveBean bLEActiveBean, String s) {
                L.e(LOG_TAG, "error code = " + businessResponse.getErrorCode() + "msg = " + businessResponse.getErrorMsg());
                logDebug("[active]error msg " + businessResponse.getErrorMsg());
                // If activation says the device does not exist or was factory reset while an
                // oldDevId was reused, oldDevId is cleared and registration runs once more. On the
                // second failure oldDevId is empty, so the flow ends with 105 and cannot loop.
                if (TextUtils.equals(businessResponse.getErrorCode(), "NOT_EXISTS") || TextUtils.equals(businessResponse.getErrorCode(), "DEVICE_HAS_RESET_FACTORY")) {
                    if (!TextUtils.isEmpty(controllerBean.oldDevId)) {
                        controllerBean.oldDevId = "";
                        registerDevice();
                    } else {
                        handleError(105, true);
                    }
                } else {
                    handleError(105, true);
                }
            }
        });
    }

    /**
     * The device name is taken only from a non-null result. A null result still goes on to pair,
     * with devName unchanged.
     */
    private void queryDeviceInfo() {
        ModuleBusiness.INSTANCE.queryDev(controllerBean.devId, new ITuyaDataCallback<DeviceBean>() {
            @Override
            public void onSuccess(DeviceBean result) {
                if (result != null) {
                    controllerBean.devName = result.name;
                }
                TuyaBleManager tuyaBleManager = TuyaBleManager.INSTANCE;
                HomeDeviceNotifier.notifyDeviceAdded(tuyaBleManager.getHomeId(), controllerBean.devId);
                // autoConnect false marks the activation path. pairDevice turns it into
                // isNetConfig true for the success notice.
                PairParam pairRequest = buildPairRequest(false);
                pairDevice(pairRequest);
            }

            @Override
            public void onError(String errorCode, String errorMessage) {
                handleError(116, true);
            }
        });
    }

    private void reportDps(DpResponseResult response) {
        statReporter.updateDpStatusAt(response.getCode(), response.getStatus(), response.getResponse());
    }

    /**
     * autoConnect is true for reconnect and false for activation. pairDevice reads it back to
     * choose the statistics branch.
     */
    private PairParam buildPairRequest(boolean autoConnect) {
        PairParam pairParam = new PairParam();
        pairParam.devId = controllerBean.devId;
        pairParam.uuid = controllerBean.uuid;
        pairParam.loginKey = controllerBean.loginKey;
        pairParam.autoConnect = autoConnect;
        return pairParam;
    }

    // -------------------------------------配网成功-------------------------------------

    private void pairDevice(PairParam pairParam) {
        // Pairing counts only when the reply's enabled flag is set. A reply without it and an
        // error both fail the flow with 107.
        connection.pairDevice2(pairParam, new ResultCallback<ToggleState>() {
            @Override
            public void onSuccess(ToggleState data) {
                L.d(LOG_TAG, "pairDevice onSuccess data:" + JSON.toJSONString(data));
                if (data.enabled) {
                    L.d(LOG_TAG, "pairDevice bind success");
                    controllerBean.isPaired = true;
                    // Pairing done, so a later error no longer removes the device from the server.
                    needUnbind = false;
                    // For example, reconnect passes autoConnect true and reports isNetConfig
                    // false, so connect statistics record the success.
                    notifyConfigSuccess(!pairParam.autoConnect);
                    updateFirmwareInfo();
                    // Called after the success notice; its result is only logged.
                    syncAllDps();
                } else {
                    L.e(LOG_TAG, "pairDevice bind fail");
                    handleError(107, true);
                }
            }

            @Override
            public void onError(int code, String error) {
                L.e(LOG_TAG, "pairDevice bind fail, code:" + code + ", msg:" + error);
                handleError(107, true);
            }
        });
    }

    /**
     * Marks the device usable. It fetches the DeviceBean for devId through ModuleBusiness and
     * records success in config or connect statistics. The bean is then passed to every listener.
     */
    private void notifyConfigSuccess(boolean isNetConfig) {
        DeviceBean requestObj = ModuleBusiness.INSTANCE.getDeviceBean(controllerBean.devId);
        logDebug("notifyConfigSuccess , listener size = " + listeners.size());
        lastActionTime = System.currentTimeMillis();
        controllerBean.directly = false;
        // Removing the timeout here keeps a pending 111 from failing a flow that has already
        // succeeded.
        handler.removeMessages(111);
        connectStatus.set(STATUS_CONFIG_CONNECT_SUCCESS);
        statReporter.init(controllerBean.address, controllerBean.devId);
        // The timestamp is stored under the uuid followed by _time.
        DataKV.INSTANCE.saveUpdateTime(controllerBean.uuid + "_time", System.currentTimeMillis());
        if (isNetConfig) {
            BleConfigStatHelper.INSTANCE.configStatSuccess(controllerBean.uuid, controllerBean.productId);
        } else {
            BleConnectStatHelper.INSTANCE.connectStatSuccess(controllerBean.uuid, controllerBean.productId);
        }
        synchronized (listeners) {
            ArrayList<DeviceCallback> deviceCallbacks = new ArrayList<>(listeners);
            for (DeviceCallback listener : deviceCallbacks) {
                listener.onDeviceUpdate(controllerBean.uuid, requestObj);
            }
            deviceCallbacks.clear();
        }
    }

    /**
     * Pushes dv, pv and mv for devId to the server. It does nothing while devId is null, and the
     * result is only logged.
     */
    private void updateFirmwareInfo() {
        if (null == controllerBean.devId) {
            return;
        }
        business.updateDevice(controllerBean.devId, controllerBean.dv, controllerBean.pv, controllerBean.mv, new Business.ResultListener<Boolean>() {
            @Override
            public void onSuccess(BusinessResponse businessResponse, Boolean aBoolean, String s) {
                L.d(LOG_TAG, "firmwareUpgradeInfoUpdate isSuccess  = " + aBoolean);
            }

            @Override
            public void onFailure(BusinessResponse businessResponse, Boolean aBoolean, String s) {
                L.d(LOG_TAG, "firmwareUpgradeInfoUpdate onFailure code = " + businessResponse.getErrorCode() + ", msg = " + businessResponse.getErrorMsg());
            }
        });
    }

    /**
     * Calls stopConnect on the delegate and only logs the outcome. The pairing result does not
     * wait for it.
     */
    private void syncAllDps() {
        connection.stopConnect(new ResultCallback<String>() {
            @Override
            public void onSuccess(String data) {
                L.d(LOG_TAG, "syncDeviceAllDps:, data = " + data);
            }

            @Override
            public void onError(int code, String error) {
                L.e(LOG_TAG, "syncDeviceAllDps: code:" + code + ", msg:" + error);
            }
        });
    }

    // 设备请求时间：从服务端取时间（秒），换算成毫秒后回写给设备
    private void syncTime(MeshResultHolder request) {
        // Server time arrives in seconds and is written into the request in milliseconds: 1234 s
        // becomes 1234000 ms. The request then goes back through the delegate with no callback. On
        // failure the device gets no reply.
        business.getServerTime(new Business.ResultListener<Long>() {
            @Override
            public void onSuccess(BusinessResponse businessResponse, Long aLong, String s) {
                L.d(LOG_TAG, "onSuccess() called with: businessResponse = [" + businessResponse + "], aLong = [" + aLong + "], s = [" + s + "]");
                logDebug("update Time = " + aLong);
                request.setTime(aLong * 1000L);
                connection.meshSyncTime2(request, null);
            }

            @Override
            public void onFailure(BusinessResponse businessResponse, Long aLong, String s) {
                L.e(LOG_TAG, "getTime onFailure code = " + businessResponse.getErrorCode() + ", msg = " + businessResponse.getErrorMsg());
                logDebug("getTime onFailure code = " + businessResponse.getErrorCode() + ", msg = " + businessResponse.getErrorMsg());
            }
        });
    }

    /**
     * Empty payloads and the literal {} are dropped, so only dps with content are posted for
     * devId.
     */
    private void cacheDps(String dps) {
        if (!TextUtils.isEmpty(dps) && !TextUtils.equals(dps, "{}")) {
            DeviceEventPublisher.postDpsUpdate(controllerBean.devId, dps);
        }
    }

    /**
     * Shared failure path. It drops the link, removes a half-activated device when needUnbind is
     * set, and reports the code with its description.
     */
    private void handleError(int code, boolean isConfig) {
        String error = ErrorCode.getErrorDescription(code);
        L.i(LOG_TAG,
            "onErrorPrint() called with: code = [" + code + "],msg = [" + error + "], disconnect address = " + controllerBean.address);
        connection.disconnectBle();
        unbindIfNeeded();
        notifyConfigError(code, error, isConfig);
    }

    /**
     * Clears the flag before the removal call, so repeated errors request at most one removal. The
     * result is only logged.
     */
    private void unbindIfNeeded() {
        if (needUnbind) {
            needUnbind = false;
            ModuleBusiness.INSTANCE.removeDevice(controllerBean.devId, new IResultCallback() {
                @Override
                public void onError(String s, String s1) {
                    L.d(LOG_TAG, "unbind onError() called with: code = [" + s + "], error = [" + s1 + "]");
                }

                @Override
                public void onSuccess() {
                    L.d(LOG_TAG, "unbind onSuccess: ");
                }
            });
        }
    }


    /**
     * Reports a dead link only when the state still says connected, and sends that report to
     * connect statistics.
     */
    private void connectDevice2Check() {
        if (connectStatus.get() != STATUS_CONFIG_CONNECT_SUCCESS) {
            return;
        }
        if (!isGattConnected()) {
            controllerBean.directly = false;
            notifyConfigError(209, ErrorCode.getErrorDescription(209), false);
        }
    }

    /**
     * Clears the flow timeout, aborts a running upgrade and sets DISCONNECTED before telling each
     * listener. The last listener argument is always false here.
     */
    private void notifyDisconnect() {
        L.d(LOG_TAG, "notifyDisconnect() called size = " + listeners.size());
        logDebug("notifyDisconnect() called size = " + listeners.size());
        handler.removeMessages(111);
        if (otaUpgrader != null && otaUpgrader.isRunning()) {
            otaUpgrader.abort("BLE_OTA_DISCONNECT");
        }
        connectStatus.set(STATUS_DISCONNECTED);
        synchronized (listeners) {
            ArrayList<DeviceCallback> deviceCallbacks = new ArrayList<>(listeners);
            for (DeviceCallback listener : deviceCallbacks) {
                listener.onDisconnected(controllerBean.devId, controllerBean.uuid, controllerBean.devName, false);
            }
            deviceCallbacks.clear();
        }
    }


    /**
     * Sets DISCONNECTED and clears the timeout, then records failure in config or connect
     * statistics according to isConfig.
     */
    private void notifyConfigError(int code, String error, boolean isConfig) {
        L.e(LOG_TAG,
            "notifyConfigError  code = " + code + ", msg = " + error + ", listener size = " + listeners.size());
        handler.removeMessages(111);
        logDebug("onErrorPrint() called with: code = [" + code + "], disconnect address = " + controllerBean.address);
        connectStatus.set(STATUS_DISCONNECTED);
        if (isConfig) {
            BleConfigStatHelper.INSTANCE.configStatFail(controllerBean.uuid, controllerBean.productId, code, error);
        } else {
            BleConnectStatHelper.INSTANCE.connectStatFail(controllerBean.uuid, controllerBean.productId, code, error);
        }
        int errorCode = code;
        // A direct connect swaps the reported code for 206 but keeps the original description. For
        // example, code 110 with directly true reaches listeners as toDeviceCode(206) with code
        // 110's text, and directly is reset.
        if (controllerBean.directly) {
            controllerBean.directly = false;
            errorCode = 206;
            logDebug("onErrorPrint() CONNECT_DIRECTLY_ERROR  raw msg = [" + error + "], disconnect address = " + controllerBean.address);
        }
        synchronized (listeners) {
            ArrayList<DeviceCallback> listeners = new ArrayList<>(this.listeners);
            for (DeviceCallback listener : listeners) {
                listener.onReportResult(controllerBean.devId, controllerBean.uuid, controllerBean.devName, controllerBean.isForce, ErrorCode.toDeviceCode(errorCode), error, configError);
            }
            listeners.clear();
        }
        // configError is handed out once and not repeated in a later failure.
        configError = null;
    }


    /**
     * True only when the delegate's connect state equals 2. Both connect flows and
     * connectDevice2Check use it as the live-link test.
     */
    private boolean isGattConnected() {
        return connection.getConnectState() == 2;
    }

    /**
     * Every debug line is tagged with the device address for BleLogger.
     */
    private void logDebug(String str) {
        BleLogger.INSTANCE.logBle(controllerBean.address, str);
    }
}
