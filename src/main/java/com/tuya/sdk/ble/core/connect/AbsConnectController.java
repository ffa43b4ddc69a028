/*
 * Runs the connect-and-pair flow for one Bluetooth LE device as a state machine on a main-looper
 * handler, and sends its outgoing frames through a worker queue. A connect leads to GATT service
 * discovery, then to enabling notifications, then to the subclass's device-info and pair steps,
 * then to server registration and activation, a device detail query and finally success. Each step
 * posts a message code that handleMessage turns into the next step, so the steps run one at a time
 * in order. Every failure goes through onErrorPrint, which disconnects, undoes a fresh
 * registration and reports to the listeners. OTA runs through the same handler, with its own
 * timeouts and a BLOCK level on the send queue.
 */
package com.tuya.sdk.ble.core.connect;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.tuya.sdk.ble.BusinessLog;
import com.tuya.sdk.ble.core.GattCode;
import com.tuya.sdk.ble.core.analysis.BleAnalysisLogUtil;
import com.tuya.sdk.ble.core.analysis.BleConfigStatHelper;
import com.tuya.sdk.ble.core.analysis.BleConnectStatHelper;
import com.tuya.sdk.ble.core.analysis.BleOtaStatHelper;
import com.tuya.sdk.ble.core.bean.BLEActiveBean;
import com.tuya.sdk.ble.core.bean.BLEDpResponseBean;
import com.tuya.sdk.ble.core.bean.BLERegisterBean;
import com.tuya.sdk.ble.core.business.BLEBusiness;
import com.tuya.sdk.ble.core.business.ModuleBusiness;
import com.tuya.sdk.ble.core.connect.bean.PairBean;
import com.tuya.sdk.bluetooth.ConfigEventSender;
import com.tuya.sdk.ble.core.manager.BLEToolManager;
import com.tuya.sdk.ble.core.manager.DeviceType;
import com.tuya.sdk.ble.core.open.TuyaBleManager;
import com.tuya.sdk.ble.core.response.OnBleConfigListener;
import com.tuya.sdk.ble.core.response.OnBleNotifyListener;
import com.tuya.sdk.ble.core.sender.IWriter;
import com.tuya.sdk.ble.core.sender.SendWorkerThread;
import com.tuya.sdk.ble.core.sender.XRequest;
import com.tuya.sdk.ble.core.utils.DataKV;
import com.tuya.sdk.ble.core.utils.DataParser;
import com.tuya.sdk.blelib.BluetoothClient;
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
 * @Description 蓝牙连接、配网类，管理数据包的发送、回传
 ***/
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public abstract class AbsConnectController implements Handler.Callback, IConnectController, IWriter {

    private static final String TAG = "tyble_AbsController";

    /**
     * Values of mStatus. READY is the starting value. connectToGatt sets CONNECT_ING,
     * notifyConfigSuccess sets SUCCESS, and both notifyConfigError and notifyDisconnect set FAIL.
     */
    private static final int STATUS_CONFIG_CONNECT_ING = 1;
    private static final int STATUS_CONFIG_READY = 0;
    private static final int STATUS_CONFIG_CONNECT_SUCCESS = 2;
    private static final int STATUS_CONFIG_CONNECT_FAIL = 3;

    /**
     * Copy-on-write lists let listeners be added or removed while a notification loop is running.
     * Every register method drops null and skips a listener that is already present.
     */
    private final List<OnBleConfigListener> listenerList = new CopyOnWriteArrayList<>();
    private final List<OnBleNotifyListener> notifyListenerList = new CopyOnWriteArrayList<>();
    private final List<OnBleDataTransferListener> transferListenerList = new CopyOnWriteArrayList<>();

    /**
     * Bound to the main looper, with this class as its callback. Each flow step, timeout and
     * network result is turned into a message, so handleMessage runs them one by one on the main
     * thread.
     */
    protected SafeHandler mHandler;

    /**
     * Holds this device's data: address, ids, keys and flags. setInfo fills it, and the register,
     * activate and detail steps update it as the flow goes on.
     */
    PairBean mPairBean;
    BLEBusiness mBusiness;
    DpsCache dpsCache;
    /**
     * Set when the activation response carries an error code. notifyConfigError hands it to the
     * listeners once and then clears it, and activeDevice clears it before each new activation.
     */
    ConfigErrorBean configErrorBean = null;
    /**
     * Failure text that upgradeFail sends to the OTA stats. The OTA timeout message replaces it
     * with the timeout text.
     */
    String otaErrorMsg = "BLE_OTA_UNKNOWN";

    /**
     * OTA watchdog. Starting an OTA arms it at twice this value (30 s). Each progress update
     * re-arms it at 15 s, so it fires only when progress stops for that long.
     */
    private static final long TIME_OTA_TIME_OUT = 1000 * 15;

    /**
     * Overall limit for one connect attempt, armed in connectToGatt. It is removed on success, on
     * a reported error and on disconnect. If it fires, it fails the attempt through onErrorPrint.
     */
    private static final long TIME_CONFIG_TIME_OUT = 1000 * 60;//1min

    /**
     * Limit for the device-info step, armed in operate(STEP_GET_DEVICE_INFO). It is removed on
     * detail success, a protocol version error, the register step, success or a reported error.
     */
    private static final long TIME_GET_DEVICE_INFO_TIME_OUT = 1000 * 10;//10s

    /**
     * Started in the constructor and quit in onDestroy. It gets this controller as its IWriter,
     * and each write's outcome is handed back to it through deliverFrameResult.
     */
    private SendWorkerThread sendWorkerThread;

    /**
     * True when the attempt started with no devId, that is, a first-time pairing. It picks the
     * config stats over the connect stats, and it is cleared once success or failure has been
     * recorded, so each attempt is counted only once.
     */
    private AtomicBoolean newConfig = new AtomicBoolean(false);

    private AtomicInteger mStatus = new AtomicInteger(STATUS_CONFIG_READY);//默认配网状态

    /**
     * True from the start of connectToGatt until the connect response arrives. While it is set,
     * disconnect events from the status listener do not reach notifyDisconnect.
     */
    private boolean isConnecting = false;

    private OnBleUpgradeListener mOnUpgradeListener;

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    AbsConnectController() {
        mHandler = new SafeHandler(Looper.getMainLooper(), this);

        mBusiness = new BLEBusiness();

        sendWorkerThread = new SendWorkerThread(this);
        sendWorkerThread.start();

        mPairBean = new PairBean();
        dpsCache = new DpsCache(mHandler);
    }

    /**
     * Called by both notify responses, the main channel and the DC channel, for each value the
     * device pushes.
     */
    abstract void onNotificationReceived(UUID service, UUID character, byte[] value);

    /**
     * The abstract steps below are started by operate. percentOfOTA is read each time
     * CODE_OTA_PERCENT_UPDATE is handled.
     */
    abstract void getDeviceInfo();

    abstract void requestDevicePair();

    abstract void requestDeviceAllDps();

    abstract void requestOTA();

    abstract int percentOfOTA();

    long otaFirmwareSize = 0;
    private String otaFirmwareVersion = "";

    /**
     * Chooses what happens after OTA success. 0 disconnects the link, 1 uploads the firmware info,
     * and any other value does neither.
     */
    private int ota_type = 0;

    /**
     * True from operate(STEP_REQUEST_OTA) until upgradeFail or upgradeSuccess. It blocks a second
     * OTA start, and while it is set a disconnect is reported as an upgrade failure.
     */
    private AtomicBoolean otaStatus = new AtomicBoolean(false);

    /**
     * @param otaV 固件版本
     * @param type 升级类型
     */
    void deviceFirmwareUpgrade(int type, String otaV, OnBleUpgradeListener listener) {
        // The fields are set before the handler checks otaStatus. A call made while an OTA is
        // running still replaces the type, version and listener that the running upgrade will
        // report with, even though no new OTA starts.
        ota_type = type;
        this.otaFirmwareVersion = otaV;
        mOnUpgradeListener = listener;
        // Posting the message makes the OTA start on the handler thread, in order with the other
        // flow messages.
        mHandler.sendEmptyMessage(CODE_SEND_OTA_METHOD);
    }

    @Override
    public void registerBleConfigListener(OnBleConfigListener listener) {
        if (listener != null && !listenerList.contains(listener)) {
            listenerList.add(listener);
        }
    }

    @Override
    public void registerOnBLENotifyListener(final OnBleNotifyListener notifyListener) {
        if (notifyListener != null && !notifyListenerList.contains(notifyListener)) {
            notifyListenerList.add(notifyListener);
        }
    }

    @Override
    public void unregisterOnBLENotifyListener(final OnBleNotifyListener notifyListener) {
        if (notifyListener != null) {
            notifyListenerList.remove(notifyListener);
        }
    }

    @Override
    public void registerTransferListener(OnBleDataTransferListener listener) {
        if (listener != null && !transferListenerList.contains(listener)) {
            transferListenerList.add(listener);
        }
    }

    @Override
    public void unregisterTransferListener(OnBleDataTransferListener listener) {
        if (listener != null) {
            transferListenerList.remove(listener);
        }
    }

    @Override
    public void setInfo(boolean isDirectly, boolean isForce, String address, int deviceType, String
            mLoginKey, String virtualDevId, String uuid, String productId, String deviceName, boolean isBind, boolean isShare, Map<String, Object> map) {
        // Resets the per-device data for a new attempt. oldDevId is always cleared, and the map
        // argument is not read.
        mPairBean.directly = isDirectly;
        mPairBean.isForce = isForce;
        mPairBean.address = address;
        mPairBean.deviceType = deviceType;
        mPairBean.loginKey = mLoginKey;
        mPairBean.devId = virtualDevId;
        // Paired means a non-empty devId. For example, null or "" gives false and "abc" gives
        // true.
        mPairBean.isPaired = !TextUtils.isEmpty(mPairBean.devId);
        mPairBean.uuid = uuid;
        mPairBean.productId = productId;
        mPairBean.devName = deviceName;
        mPairBean.oldDevId = "";
        mPairBean.isBind = isBind;
        mPairBean.isShare = isShare;

        // The status listener is registered under this address, and onDestroy unregisters it with
        // whatever address mPairBean holds at that time.
        BLEToolManager.getInstance().getTool().registerConnectStatusListener(mPairBean.address, mBleConnectStatusListener);
    }

    @Override
    public String getDeviceId() {
        return mPairBean.devId;
    }

    @Override
    public int getDeviceType() {
        return mPairBean.deviceType;
    }

    /**
     * 上传缓存的dp点状态
     */
    @Override
    public void uploadCache() {
        dpsCache.uploadCache();
    }

    /**
     * 连接蓝牙
     */
    @Override
    public void connectOrRegisterDevice() {
        L.i(TAG, "connectDevice() called address = " + mPairBean.address + ",isDirectly = " + mPairBean.directly);
        saveConfigLog("connectDevice() called  address = " + mPairBean.address + ",isDirectly = " + mPairBean.directly);
        // Four cases. An empty address is only logged. A call made while connecting is ignored. If
        // already successful and the link is still up, success is reported again without a
        // reconnect. Any other state starts a new GATT connect.
        if (TextUtils.isEmpty(mPairBean.address)) {
            L.e(TAG, "checkAddress: address is null,");
        } else if (mStatus.get() == STATUS_CONFIG_CONNECT_ING) {
            L.i(TAG, "connectDevice: already for STATUS_CONFIG_ING");
        } else if (mStatus.get() == STATUS_CONFIG_CONNECT_SUCCESS && isBLEConnected()) {
            L.i(TAG, "connectDevice: STATUS_CONFIG_CONNECT_SUCCESS");
            notifyConfigSuccess();
        } else {
            connectToGatt();
        }
    }

    @Override
    public boolean isPaired() {
        // Has a side effect. If the state is SUCCESS but the link has dropped, checkBLEState
        // reports error 209 and moves to FAIL, so this returns false.
        checkBLEState();
        return mStatus.get() == STATUS_CONFIG_CONNECT_SUCCESS;
    }

    /**
     * Acts only in the SUCCESS state. It calls notifyConfigError directly rather than
     * onErrorPrint, so no disconnect or server removal happens on this path.
     */
    private void checkBLEState() {
        if (mStatus.get() == STATUS_CONFIG_CONNECT_SUCCESS) {
            if (!isBLEConnected()) {
                // Cleared first so that notifyConfigError keeps code 209 and does not swap in
                // CODE_CONNECT_DIRECTLY_ERROR.
                mPairBean.directly = false;
                notifyConfigError(209, GattCode.getCodeMsg(209));
            }
        }
    }

    @Override
    public boolean isInConfig() {
        return mStatus.get() == STATUS_CONFIG_CONNECT_ING;
    }

    /**
     * 最近一次活跃的时间戳
     */
    @Override
    public long activeValue() {
        return activeValue;
    }

    /**
     * Set to the current time when a connect starts, when its response arrives and on config
     * success.
     */
    long activeValue = 0;

    @Override
    public String getTag() {
        return mPairBean.devName;
    }

    @Override
    public void stopConfig() {
        // 强制停止配网
        mHandler.sendEmptyMessage(CODE_STOP_CONFIG);
    }

    /**
     * 写入任务，加入发送队列
     *
     * @param request 任务请求
     */
    void addXRequest(XRequest request) {
        // Requests with no service UUID get the default write service and characteristic. A
        // request that sets a service keeps its own characteristic.
        if (request.getServiceUuid() == null) {
            request.setServiceUuid(TuyaUUIDs.TUYA_WRITE_SERVICE);
            request.setCharacterUuid(TuyaUUIDs.TUYA_WRITE_CHARACTER_UUID);
        }
        // The request is queued before the link check. If the link has dropped, the error is
        // reported, but the request is still in the queue.
        sendWorkerThread.addRequest(request);
        checkBLEState();
    }

    private static final int STEP_GET_DEVICE_INFO = 1;
    private static final int STEP_REQUEST_DEVICE_PAIR = 2;
    private static final int STEP_REQUEST_DEVICE_STATUS = 3;
    private static final int STEP_REQUEST_OTA = 4;

    /**
     * 连接蓝牙，在service发现后初始化部分全局变量
     */
    private void connectToGatt() {
        L.i(TAG, "connectToGatt: ");
        saveConfigLog("connectToGatt: ");

        // The state is set before connecting so that a repeat call to connectOrRegisterDevice is
        // ignored. newRegisterDevice is reset so a registration from an earlier attempt is not
        // deleted by this attempt's failure.
        mStatus.set(STATUS_CONFIG_CONNECT_ING);
        activeValue = System.currentTimeMillis();
        isConnecting = true;
        newRegisterDevice = false;
        // Up to 2 connect retries with a 20 s timeout, then 1 service-discovery retry with a 3.5 s
        // timeout. The 60 s config timeout armed below covers the whole attempt.
        BleConnectOptions options = new BleConnectOptions.Builder()
                .setConnectRetry(2)
                .setConnectTimeout(20000)
                .setServiceDiscoverRetry(1)
                .setServiceDiscoverTimeout(3500)
                .build();
        notifyConnecting();
        // Armed before the connect call, so even a connect that never answers ends in a reported
        // error.
        mHandler.sendEmptyMessageDelayed(CODE_SEND_CONFIG_TIME_OUT, TIME_CONFIG_TIME_OUT);
        // Decided by devId alone. For example, setInfo with an empty virtualDevId gives a
        // first-time config and the config stats helper.
        newConfig.set(TextUtils.isEmpty(mPairBean.devId));
        if (newConfig.get()) {
            BleConfigStatHelper.INSTANCE.configStatStart(mPairBean.uuid, mPairBean.deviceType != DeviceType.SINGLE_BLE_P1);
        } else {
            BleConnectStatHelper.INSTANCE.connectStatStart(mPairBean.uuid, mPairBean.deviceType != DeviceType.SINGLE_BLE_P1, mPairBean.directly);
        }

        BLEToolManager.getInstance().getTool().connect(mPairBean.address,
                options,
                new BleConnectResponse() {
                    @Override
                    public void onResponse(int code, BleGattProfile data) {
                        L.d(TAG, "connect onResponse code " + code);
                        // 加密序号0清零
                        activeValue = System.currentTimeMillis();
                        // Runs on every connect response, whether it failed or succeeded.
                        sendWorkerThread.resetSn();
                        isConnecting = false;
                        // Only the profile decides the branch, and the code is just logged. A null
                        // profile fails the attempt. Otherwise the characteristics are scanned.
                        if (data == null) {
                            mHandler.sendEmptyMessage(CODE_CONNECT_FAIL);
                        } else {
                            discoverServices(data.getServices());
                        }
                    }
                });
    }


    private boolean isBLEConnected() {
        // Asks the BLE tool for this address's status and compares it with 2.
        return BLEToolManager.getInstance().getTool().getConnectStatus(mPairBean.address) == 2;
    }

    /**
     * Acts only on the disconnected status. It is skipped while a connect is in progress or when
     * the state is already FAIL, so a failure that notifyConfigError already reported is not
     * reported again as a disconnect.
     */
    private final BleConnectStatusListener mBleConnectStatusListener = new BleConnectStatusListener() {

        @Override
        public void onConnectStatusChanged(String mac, int status) {
            L.i(TAG, "onConnectStatusChanged mac " + mac + " mStatus " + status
                    + ", isConnect = " + isConnecting + ", mStatus = " + mStatus.get() + ", this " + this);
            saveConfigLog("onConnectStatusChanged mac " + mac + " mStatus " + status
                    + ", isConnect = " + isConnecting + ", mStatus = " + mStatus.get() + ", this " + this);

            // 32: 连接断开
            if (status == BluetoothClient.STATUS_DISCONNECTED) {
                if (!isConnecting && mStatus.get() != STATUS_CONFIG_CONNECT_FAIL) {
                    notifyDisconnect();
                }
            }
        }
    };

    /**
     * release all callback or thread
     */
    public void onDestroy() {
        // Pending messages are removed first so no timeout fires after teardown. The error path
        // then disconnects and reports with CODE_DESTROY_SELF, which is used only as an error code
        // here and never posted. Last, the status listener is unregistered and the worker thread
        // stopped.
        mHandler.removeCallbacksAndMessages(null);
        onErrorPrint(CODE_DESTROY_SELF);
        //release BLE connect listener
        BLEToolManager.getInstance().getTool().unregisterConnectStatusListener(mPairBean.address, mBleConnectStatusListener);
        sendWorkerThread.quit();
    }

    private void notifyConfigSuccess() {
        // Looks up the stored device bean for the current devId and passes it to the listeners.
        DeviceBean bean = ModuleBusiness.INSTANCE.getDeviceBean(mPairBean.devId);
        notifyConfigSuccess(bean);
    }

    private void notifyConfigSuccess(DeviceBean result) {
        saveConfigLog("notifyConfigSuccess"
                + " , listener size = " + listenerList.size());

        activeValue = System.currentTimeMillis();
        // directly is cleared so that later errors keep their own code. Both timeouts are removed
        // before the state becomes SUCCESS, so neither can fail an attempt that already succeeded.
        mPairBean.directly = false;
        mHandler.removeMessages(CODE_SEND_CONFIG_TIME_OUT);//去除超时没有回应的情况
        mHandler.removeMessages(CODE_SEND_DEVICE_INFO_TIME_OUT);
        mStatus.set(STATUS_CONFIG_CONNECT_SUCCESS);
        // 更新一次mac地址->devId
        dpsCache.setDeviceId(mPairBean.address, mPairBean.devId);
        DataKV.INSTANCE.saveUpdateTime(mPairBean.uuid + "_time", System.currentTimeMillis());

        if (newConfig.get()) {
            BleConfigStatHelper.INSTANCE.configStatSuccess(mPairBean.uuid, mPairBean.productId);
            newConfig.set(false);
        } else {
            BleConnectStatHelper.INSTANCE.connectStatSuccess(mPairBean.uuid, mPairBean.productId);
        }

        // Each listener gets onConfigSuccess and then "CONNECTED", iterating over a snapshot of
        // the list.
        synchronized (listenerList) {
            List<OnBleConfigListener> currBackList = new ArrayList<>(listenerList);
            for (OnBleConfigListener listener : currBackList) {
                listener.onConfigSuccess(mPairBean.uuid, result);
                listener.onConnectStatusChanged(mPairBean.devId, "CONNECTED");
            }
            currBackList.clear();
        }
    }

    /**
     * @param errorType 内部错误码
     */
    private void notifyConfigError(int errorType, String msg) {
        // The stats get the original code. Listeners get a mapped code, and when directly is set
        // that code is replaced. For example, code 200 with directly true records 200 in the
        // stats, while listeners get getCodeErrorCode(206) with the message for 200.
        L.e(TAG, "notifyConfigError "
                + " code = " + errorType
                + ", msg = " + msg
                + ", listener size = " + listenerList.size());
        mHandler.removeMessages(CODE_SEND_CONFIG_TIME_OUT);
        mHandler.removeMessages(CODE_SEND_DEVICE_INFO_TIME_OUT);

        saveConfigLog("onErrorPrint() called with: code = [" + errorType + "], disconnect address = " + mPairBean.address);
        // FAIL here also stops the status listener from reporting the link drop that follows as a
        // separate disconnect.
        mStatus.set(STATUS_CONFIG_CONNECT_FAIL);
        if (newConfig.get()) {
            BleConfigStatHelper.INSTANCE.configStatFail(mPairBean.uuid, mPairBean.productId, errorType, msg);
            newConfig.set(false);
        } else {
            BleConnectStatHelper.INSTANCE.connectStatFail(mPairBean.uuid, mPairBean.productId, errorType, msg);
        }
        if (mPairBean.directly) {
            mPairBean.directly = false;
            errorType = CODE_CONNECT_DIRECTLY_ERROR;
            saveConfigLog("onErrorPrint() CONNECT_DIRECTLY_ERROR"
                    + "  raw msg = [" + msg + "], disconnect address = " + mPairBean.address);
        }


        synchronized (listenerList) {
            List<OnBleConfigListener> currBackList = new ArrayList<>(listenerList);
            for (OnBleConfigListener listener : currBackList) {
                listener.onError(mPairBean.devId,
                        mPairBean.uuid,
                        mPairBean.devName,
                        mPairBean.isForce,
                        GattCode.getCodeErrorCode(errorType),
                        msg, configErrorBean);
                listener.onConnectStatusChanged(mPairBean.devId, "CONNECT_BREAK");
            }
            currBackList.clear();
        }
        // Cleared after delivery so that a later, unrelated error does not carry the activation
        // details.
        configErrorBean = null;
    }

    /**
     * 用于告知用户连接断开
     */
    private void notifyDisconnect() {
        // If an OTA is running, it is failed first, which also disconnects. Then the state becomes
        // FAIL and each listener gets onDisconnect and "CONNECT_BREAK".
        L.d(TAG, "notifyDisconnect() called size = " + listenerList.size());
        saveConfigLog("notifyDisconnect() called size = " + listenerList.size());

        // Only the config timeout is removed here.
        mHandler.removeMessages(CODE_SEND_CONFIG_TIME_OUT);

        if (otaStatus.get()) {
            upgradeFail();
        }

        mStatus.set(STATUS_CONFIG_CONNECT_FAIL);

        synchronized (listenerList) {
            List<OnBleConfigListener> currBackList = new ArrayList<>(listenerList);
            for (OnBleConfigListener listener : currBackList) {
                listener.onDisconnect(mPairBean.devId, mPairBean.uuid, mPairBean.devName, false);
                listener.onConnectStatusChanged(mPairBean.devId, "CONNECT_BREAK");
            }
            currBackList.clear();
        }
    }

    /**
     * 通知蓝牙开始连接状态
     */
    private void notifyConnecting() {
        // devId may still be empty at this point on a first-time pairing.
        synchronized (listenerList) {
            List<OnBleConfigListener> currBackList = new ArrayList<>(listenerList);
            for (OnBleConfigListener listener : currBackList) {
                listener.onConnectStatusChanged(mPairBean.devId, "CONNECTING");
            }
        }
    }

    /**
     * 获取所有服务后，根据uuid建立服务链接，数据异常发送错误码
     */
    private void discoverServices(List<BleGattService> gattServices) {
        // Characteristics are matched by UUID in any service and recorded as bits: 1 notify, 2
        // write, 4 OTA v1 write, 8 DC notify. Bits 1 and 2 are both required. For example, flags 9
        // (1|8) gives 9&3=1 and an error, while 7 (1|2|4) gives 3 and the flow goes on.
        L.d(TAG, "discoverServices...");
        serviceFlag = 0;
        for (BleGattService bleGattService : gattServices) {
            for (BleGattCharacter character : bleGattService.getCharacters()) {
                if (character.getUuid().equals(TuyaUUIDs.TUYA_NOTIFY_CHARACTER_UUID)) {
                    serviceFlag |= 1;
                } else if (character.getUuid().equals(TuyaUUIDs.TUYA_WRITE_CHARACTER_UUID)) {
                    serviceFlag |= 2;
                } else if (character.getUuid().equals(TuyaUUIDs.OTA_V1_WRITE_CHARACTER_UUID)) {
                    serviceFlag |= 4;
                } else if (character.getUuid().equals(TuyaUUIDs.DC_NOTIFY_CHARACTER_UUID)) {
                    serviceFlag |= 8;
                }
            }
        }
        if ((serviceFlag & 3) == 3) {
            L.d(TAG, "initRemoteDeviceData ... send CONNECT_DISCOVER_SERVICE");
            // Enabling notifications happens 200 ms later through CODE_DISCOVER_SERVICE.
            mHandler.sendEmptyMessageDelayed(CODE_DISCOVER_SERVICE, 200);
        } else {
            L.d(TAG, "initRemoteDeviceData ... data error.");
            mHandler.sendEmptyMessage(CODE_DISCOVER_SERVICE_ERROR);
        }

    }

    private void notifyCharacter() {
        // The result comes back through mBleNotifyResponse. Success leads to the DC channel step,
        // and failure to CODE_NOTIFY_ERROR.
        BLEToolManager.getInstance().getTool().notify(mPairBean.address,
                TuyaUUIDs.TUYA_NOTIFY_SERVICE,
                TuyaUUIDs.TUYA_NOTIFY_CHARACTER_UUID, mBleNotifyResponse);
    }

    private void notifyHugeDataCharacter() {
        // Uses bit 8 from discoverServices. The DC channel succeeding and the DC channel being
        // absent both post CODE_WITHOUT_HUGE_DATA_CHANNEL, so both paths reach the device-info
        // step. Only a failed DC enable stops the flow.
        if ((serviceFlag & 8) != 0) {
            BLEToolManager.getInstance().getTool().notify(mPairBean.address,
                    TuyaUUIDs.DC_NOTIFY_SERVICE,
                    TuyaUUIDs.DC_NOTIFY_CHARACTER_UUID, mDCBleNotifyResponse);
        } else {
            mHandler.sendEmptyMessage(CODE_WITHOUT_HUGE_DATA_CHANNEL);
        }
    }

    private void onCode(int code) {
        // Network and BLE callbacks use this to continue the flow on the handler thread, in order.
        mHandler.sendEmptyMessage(code);
    }

    private void registerDeviceFormServer() {
        // Three cases. A reconnect that has an oldDevId restores it and skips registration. A
        // shared and bound device skips it too. Otherwise the device is registered with the server
        // before activation.
        if (!TextUtils.isEmpty(mPairBean.oldDevId)) {
            //重连设备，不用到服务器注册
            mPairBean.devId = mPairBean.oldDevId;
            onCode(CODE_CONNECT_ACTIVE);
            return;
        }
        if (mPairBean.isShare && mPairBean.isBind) {
            onCode(CODE_CONNECT_ACTIVE);
            return;
        }
        mBusiness.bleRegister(mPairBean.newAuthKey,
                mPairBean.uuid,
                mPairBean.authKey,
                mPairBean.productId,
                mPairBean.address, new Business.ResultListener<BLERegisterBean>() {
                    @Override
                    public void onFailure(BusinessResponse businessResponse,
                                          BLERegisterBean bleRegisterBean, String s) {
                        L.e(TAG, "error msg " + businessResponse.getErrorMsg());
                        saveConfigLog("[register]error msg " + businessResponse.getErrorMsg());
                        onCode(CODE_REGISTER_DEVICE_FAILURE);
                    }

                    @Override
                    public void onSuccess(BusinessResponse businessResponse,
                                          BLERegisterBean bleRegisterBean, String s) {
                        L.i(TAG, "onSuccess: mVirtualDevId = " + bleRegisterBean.getDevId());
                        saveConfigLog("[register]onSuccess devId =  " + bleRegisterBean.getDevId());
                        // A late success is dropped when the attempt is no longer connecting, for
                        // example after a stop or a timeout. The failure callback has no such
                        // check.
                        if (!isInConfig()) {
                            return;
                        }
                        mPairBean.devId = bleRegisterBean.getDevId();
                        onCode(CODE_CONNECT_ACTIVE);
                    }
                });
    }

    private void activeDevice() {
        L.i(TAG, "active() called "
                + "mVirtualDevId = " + mPairBean.devId
                + ", authkey = " + MD5Util.md5AsBase64For16(mPairBean.authKey)
                + ",productId = " + mPairBean.productId);

        // Cleared so that details from an earlier activation cannot reach this attempt's error
        // report.
        configErrorBean = null;
        mBusiness.bleActive(mPairBean.newAuthKey,
                mPairBean.devId,
                mPairBean.authKey,
                mPairBean.productId,
                mPairBean.pv,
                mPairBean.dv,
                mPairBean.isShare,
                new Business.ResultListener<BLEActiveBean>() {
                    @Override
                    public void onFailure(BusinessResponse businessResponse, BLEActiveBean bleActiveBean, String s) {
                        L.e(TAG, "error code = " + businessResponse.getErrorCode() + "msg = " + businessResponse.getErrorMsg());
                        saveConfigLog("[active]error msg " + businessResponse.getErrorMsg());

                        // A NOT_EXISTS or DEVICE_HAS_RESET_FACTORY failure while an oldDevId is
                        // set clears that id and goes back to the register step, which now
                        // registers from scratch. Because the id is cleared, this fallback happens
                        // at most once. Any other failure ends the attempt.
                        if (TextUtils.equals(businessResponse.getErrorCode(), "NOT_EXISTS")
                                || TextUtils.equals(businessResponse.getErrorCode(), "DEVICE_HAS_RESET_FACTORY")) {
                            if (!TextUtils.isEmpty(mPairBean.oldDevId)) {
                                // 为旧的devId
                                mPairBean.oldDevId = "";
                                onCode(CODE_CONNECT_IN_REGISTER);
                            } else {
                                onCode(CODE_CONNECT_IN_ACTIVE_FAIL);
                            }
                        } else {
                            onCode(CODE_CONNECT_IN_ACTIVE_FAIL);
                        }
                    }

                    @Override
                    public void onSuccess(BusinessResponse businessResponse,
                                          BLEActiveBean bleActiveBean, String s) {
                        if (!isInConfig()) {
                            return;
                        }
                        // A success response can still carry an error code. In that case the
                        // details go into configErrorBean and the attempt fails with
                        // CODE_WARRANTY_PERIOD_EXPIRED.
                        if (!TextUtils.isEmpty(bleActiveBean.getErrorCode())) {
                            configErrorBean = new ConfigErrorBean();
                            configErrorBean.devId = bleActiveBean.getDevId();
                            configErrorBean.errorCode = bleActiveBean.getErrorCode();
                            configErrorBean.errorMsg = bleActiveBean.getErrorMsg();
                            configErrorBean.iconUrl = bleActiveBean.getIconUrl();
                            configErrorBean.name = bleActiveBean.getName();
                            onCode(CODE_WARRANTY_PERIOD_EXPIRED);
                        } else {
                            // Keeps the first six characters of the local key, so the key must
                            // have at least six.
                            String loginKey = bleActiveBean.getLocalKey().substring(0, 6);
                            saveConfigLog("[active] active mLoginKey received");
                            mPairBean.loginKey = loginKey;
                            // From here on, a failure in this attempt deletes the freshly
                            // activated device from the server through
                            // removeErrorDeviceFromServer.
                            newRegisterDevice = true;
                            BleAnalysisLogUtil.activeEventRecord(mPairBean.devId);
                            onCode(CODE_CONNECT_ACTIVE_SUCCESS);
                        }
                    }
                });
    }

    /**
     * These codes are used as handler message values in handleMessage, and GattCode maps them to
     * text and error codes for logs and listeners.
     */
    private static final int CODE_CONNECT_FAIL = 200;
    private static final int CODE_DISCOVER_SERVICE_ERROR = 201;
    private static final int CODE_DISCOVER_SERVICE = 202;
    private static final int CODE_NOTIFY_ERROR = 203;
    private static final int CODE_NOTIFY_SUCCESS = 204;
    private static final int CODE_WITHOUT_HUGE_DATA_CHANNEL = 205;

    private static final int CODE_REGISTER_DEVICE_FAILURE = 103;
    private static final int CODE_CONNECT_IN_ACTIVE_FAIL = 105;
    private static final int CODE_CONNECTED_PROTOCOL_VERSION_ERROR = 101;
    private static final int CODE_OLD_DEVICE_RESET_FACTORY = 110;//旧设备已经被重置了,
    private static final int CODE_DISCOVER_SERVICE_BROKEN = 112;
    private static final int CODE_SEND_CONFIG_TIME_OUT = 111;
    private static final int CODE_SEND_DEVICE_INFO_TIME_OUT = 121;
    private static final int CODE_CONNECT_IN_REGISTER = 102;

    private static final int CODE_CONNECT_ACTIVE = 104;
    private static final int CODE_CONNECT_ACTIVE_SUCCESS = 106;
    private static final int CODE_CONFIG_SUCCESS = 108;

    private static final int CODE_CONNECT_ACTIVE_FAIL = 107;//config fail
    private static final int CODE_SEND_OTA_METHOD = 301;
    private static final int CODE_GET_DEVICE_DETAIL = 116;
    private static final int CODE_GET_DEVICE_DETAIL_SUCCESS = 117;
    private static final int CODE_WARRANTY_PERIOD_EXPIRED = 114;//在保期过了
    private static final int CODE_STOP_CONFIG = 113;
    private static final int CODE_STOP_CONFIG_TIME_OUT = 115;
    private static final int CODE_OTA_PERCENT_UPDATE = 306;
    private static final int CODE_OTA_STATUS_SUCCESS = 305;
    private static final int CODE_OTA_STATUS_ERROR = 304;
    private static final int CODE_OTA_TIME_OUT = 307;
    private static final int CODE_CONNECT_DIRECTLY_ERROR = 206;
    private static final int CODE_CONFIG_DIRECTLY_ERROR = 207;
    private static final int CODE_DESTROY_SELF = 1;

    /**
     * DC channel result. Success continues to the device-info step, and failure ends the attempt.
     * Pushed values go to the same handler as the main channel.
     */
    private BleNotifyResponse mDCBleNotifyResponse = new BleNotifyResponse() {
        @Override
        public void onNotify(UUID service, UUID character, byte[] value) {
            AbsConnectController.this.onNotificationReceived(service, character, value);
        }

        @Override
        public void onResponse(int code) {
            if (code == 0) {
                mHandler.sendEmptyMessage(CODE_WITHOUT_HUGE_DATA_CHANNEL);
            } else {
                mHandler.sendEmptyMessage(CODE_NOTIFY_ERROR);
            }
        }
    };

    /**
     * Main notify channel result. Success leads to the DC channel step.
     */
    private BleNotifyResponse mBleNotifyResponse = new BleNotifyResponse() {
        @Override
        public void onNotify(UUID service, UUID character, byte[] value) {
            AbsConnectController.this.onNotificationReceived(service, character, value);
        }

        @Override
        public void onResponse(int code) {
            if (code == 0) {
                mHandler.sendEmptyMessage(CODE_NOTIFY_SUCCESS);
            } else {
                mHandler.sendEmptyMessage(CODE_NOTIFY_ERROR);
            }
        }
    };

    /**
     * Returning false, under Handler.Callback, lets the handler's own handleMessage run as well.
     */
    @Override
    public boolean handleMessage(Message msg) {
        L.i(TAG, "handleMessage: msg.what = " + msg.what + ", codeMsg = " + GattCode.getCodeWhat(msg.what));
        saveConfigLog("handleMessage: msg.what = " + msg.what + ", codeMsg = " + GattCode.getCodeWhat(msg.what));
        // Usual path: 202 → notify → 204 → DC → 205 → device info → 117 → pair → 102 → register →
        // 104 → activate → 106 → detail → 117. Then 108 on success. Every error code ends in
        // onErrorPrint.
        switch (msg.what) {
            case CODE_CONNECT_FAIL:
                onErrorPrint(msg.what);
                break;
            case CODE_NOTIFY_ERROR:
                onErrorPrint(msg.what);
                break;
            case CODE_DISCOVER_SERVICE:
                notifyCharacter();
                break;
            case CODE_DISCOVER_SERVICE_ERROR:
                onErrorPrint(msg.what);
                break;
            case CODE_NOTIFY_SUCCESS:
                notifyHugeDataCharacter();
                break;
            case CODE_WITHOUT_HUGE_DATA_CHANNEL:
                operate(STEP_GET_DEVICE_INFO);
                break;
            case CODE_GET_DEVICE_DETAIL_SUCCESS:
                mHandler.removeMessages(CODE_SEND_DEVICE_INFO_TIME_OUT);
                operate(STEP_REQUEST_DEVICE_PAIR);
                break;
            case CODE_SEND_CONFIG_TIME_OUT:
                onErrorPrint(msg.what);
                break;
            case CODE_SEND_DEVICE_INFO_TIME_OUT:
                // The value stored for this uuid is blanked before the attempt fails.
                DataKV.INSTANCE.saveV(mPairBean.uuid, "");
                onErrorPrint(msg.what);
                break;
            case CODE_STOP_CONFIG:
                onErrorPrint(msg.what);
                break;
            case CODE_STOP_CONFIG_TIME_OUT:
                //这里的超时等同于终止配网
                onErrorPrint(msg.what);
                break;
            case CODE_OLD_DEVICE_RESET_FACTORY:
                //旧设备已经被重置
                onErrorPrint(msg.what);
                break;
            case CODE_CONNECTED_PROTOCOL_VERSION_ERROR:
                mHandler.removeMessages(CODE_SEND_DEVICE_INFO_TIME_OUT);
                onErrorPrint(msg.what);
                break;
            case CODE_REGISTER_DEVICE_FAILURE:
                onErrorPrint(msg.what);
                break;
            case CODE_CONFIG_SUCCESS:
                // Cleared before reporting, so an error after success does not delete the
                // now-paired device. Then the firmware info is uploaded and all DPs are requested
                // from the device.
                newRegisterDevice = false;
                notifyConfigSuccess();
                updateDeviceInfo();
                operate(STEP_REQUEST_DEVICE_STATUS);
                break;
            case CODE_DISCOVER_SERVICE_BROKEN:
                onErrorPrint(msg.what);
                break;
            case CODE_CONNECT_IN_REGISTER:
                mHandler.removeMessages(CODE_SEND_DEVICE_INFO_TIME_OUT);
                //蓝牙连接成功并注册设备，下一步激活设备
                registerDeviceFormServer();
                break;
            case CODE_CONNECT_IN_ACTIVE_FAIL:
                onErrorPrint(msg.what);
                break;
            case CODE_CONNECT_ACTIVE_FAIL:
                L.i(TAG, "handleMessage: config fail");
                onErrorPrint(msg.what);
                break;
            case CODE_CONNECT_ACTIVE:
                //激活配网
                activeDevice();
                break;
            case CODE_CONNECT_ACTIVE_SUCCESS:
                getDeviceDetail();
                break;
            case CODE_GET_DEVICE_DETAIL:
                onErrorPrint(msg.what);
                break;
            case CODE_WARRANTY_PERIOD_EXPIRED:
                onErrorPrint(msg.what);
                break;
            case CODE_OTA_PERCENT_UPDATE:
                // Each progress value also re-arms the 15 s OTA watchdog inside upgradePercent.
                upgradePercent(percentOfOTA());
                break;
            case CODE_OTA_TIME_OUT:
                otaErrorMsg = "BLE_OTA_TIME_OUT";
                saveUpdateLog("ota update timeout ");
                upgradeFail();
                break;
            case CODE_OTA_STATUS_ERROR:
                upgradeFail();
                break;
            case CODE_OTA_STATUS_SUCCESS:
                upgradeSuccess();
                break;
            case CODE_SEND_OTA_METHOD:
                operate(STEP_REQUEST_OTA);
                break;
            case CODE_DP_STATUS_REPORT:
                // msg.obj must be a Result. A null inner object becomes the string "null", which
                // passes the empty check in notifyDpStatusReport.
                Result result = (Result) msg.obj;
                notifyDpStatusReport(String.valueOf(result.getObj()));
                break;
            case CODE_CONFIG_DIRECTLY_ERROR:
                // directly is cleared so the listeners get code 207 and not
                // CODE_CONNECT_DIRECTLY_ERROR.
                mPairBean.directly = false;
                onErrorPrint(msg.what);
                break;
            default:
                break;
        }
        return false;
    }

    @Override
    public void disconnectDevice() {
        // Runs the full error path with code 207: it disconnects, undoes a fresh registration and
        // reports an error to the listeners.
        mHandler.sendEmptyMessage(CODE_CONFIG_DIRECTLY_ERROR);
    }

    private void upgradeFail() {
        // otaStatus is cleared before the disconnect, so a disconnect event that follows does not
        // call upgradeFail again. The send queue goes back to NORMAL so requests blocked during
        // the OTA can go out.
        L.e(TAG, "upgradeFail() called with: msg = []");
        saveUpdateLog("upgradeFail() called with: msg");
        mHandler.removeMessages(CODE_OTA_TIME_OUT);
        otaStatus.set(false);
        //断开链接
        BLEToolManager.getInstance().getTool().disconnect(mPairBean.address);
        BleOtaStatHelper.getInstance().otaStatFail(mPairBean.devId, mPairBean.productId, otaErrorMsg, otaFirmwareSize, otaFirmwareVersion);
        sendWorkerThread.setLevel(XRequest.Level.NORMAL);
        if (mOnUpgradeListener != null) {
            mOnUpgradeListener.onFail("error", "upgrade fail");
        }
    }

    boolean isOtaStatus() {
        return otaStatus.get();
    }

    private void upgradeSuccess() {
        // With ota_type 0 the link is closed. With 1 the new firmware info is uploaded. The stats
        // and listener are told of success either way.
        saveUpdateLog("upgradeSuccess");
        mHandler.removeMessages(CODE_OTA_TIME_OUT);
        sendWorkerThread.setLevel(XRequest.Level.NORMAL);
        //断开链接
        if (ota_type == 0) {
            BLEToolManager.getInstance().getTool().disconnect(mPairBean.address);
        } else if (ota_type == 1) {
            //更新固件版本
            updateDeviceInfo();
        }
        BleOtaStatHelper.getInstance().otaStatSuccess(mPairBean.devId, mPairBean.productId, otaFirmwareSize, otaFirmwareVersion);

        otaStatus.set(false);

        L.d(TAG, "upgradeSuccess() called with:");
        if (mOnUpgradeListener != null) {
            mOnUpgradeListener.onSuccess();
        }
    }

    private void upgradePercent(int percent) {
        L.i(TAG, "upgradePercent: percent = " + percent);
        // Replaces the pending timeout with a fresh 15 s one, so the upgrade fails only if no
        // progress arrives within that time.
        mHandler.removeMessages(CODE_OTA_TIME_OUT);
        mHandler.sendEmptyMessageDelayed(CODE_OTA_TIME_OUT, TIME_OTA_TIME_OUT);
        if (mOnUpgradeListener != null) {
            mOnUpgradeListener.onUpgrade(percent);
        }
    }

    private static final int CODE_DP_STATUS_REPORT = 300;

    private void notifyDpStatusReport(String jsonString) {
        // Each listener gets the same JSON string, iterating over a snapshot of the list.
        if (!TextUtils.isEmpty(jsonString)) {
            synchronized (notifyListenerList) {
                List<OnBleNotifyListener> currBackList = new ArrayList<>(notifyListenerList);
                for (OnBleNotifyListener listener : currBackList) {
                    listener.onNotifyDpStatus(jsonString);
                }
            }
        } else {
            L.e(TAG, "notifyDpStatusReport parse fault or listener is null." + jsonString);
        }
    }

    void notifyDataTransferReport(final byte[] data) {
        // Null or empty data is dropped. Otherwise each transfer listener gets the same array.
        if (data == null || data.length == 0) return;

        synchronized (transferListenerList) {
            List<OnBleDataTransferListener> currBackList = new ArrayList<>(transferListenerList);
            for (OnBleDataTransferListener listener : currBackList) {
                listener.onReceive(data);
            }
        }
    }

    private void updateDeviceInfo() {
        // Skips only a null devId. An empty devId is still sent. The server reply is only logged.
        if (mPairBean.devId == null) {
            return;
        }
        mBusiness.firmwareUpgradeInfoUpdate(mPairBean.devId, mPairBean.dv, mPairBean.pv, mPairBean.mv,
                new Business.ResultListener<Boolean>() {
                    @Override
                    public void onFailure(BusinessResponse businessResponse, Boolean aBoolean, String s) {
                        L.d(TAG, "firmwareUpgradeInfoUpdate onFailure code = " + businessResponse.getErrorCode() + ", msg = " + businessResponse.getErrorMsg());
                    }

                    @Override
                    public void onSuccess(BusinessResponse businessResponse, Boolean aBoolean, String s) {
                        L.d(TAG, "firmwareUpgradeInfoUpdate isSuccess  = " + aBoolean);
                    }
                });
    }

    private void getDeviceDetail() {
        // On success it takes the server's device name when a bean is returned, sends a
        // device-added event for the current home and continues to the pair step. An error ends
        // the attempt through CODE_GET_DEVICE_DETAIL.
        ModuleBusiness.INSTANCE.queryDev(mPairBean.devId, new ITuyaDataCallback<DeviceBean>() {
            @Override
            public void onSuccess(DeviceBean bean) {
                if (bean != null) {
                    mPairBean.devName = bean.name;
                }
                ConfigEventSender.sendDeviceAdded(TuyaBleManager.INSTANCE.getHomeId(), mPairBean.devId);
                mHandler.sendEmptyMessage(CODE_GET_DEVICE_DETAIL_SUCCESS);
            }

            @Override
            public void onError(String s, String s1) {
                mHandler.sendEmptyMessage(CODE_GET_DEVICE_DETAIL);
            }
        });
    }

    private boolean newRegisterDevice = false;
    /**
     * Bit flags from discoverServices, reset at the start of each scan.
     */
    private int serviceFlag = 0;

    private void removeErrorDeviceFromServer() {
        // The flag is cleared before the request, so one activation is removed at most once. The
        // result is only logged.
        if (newRegisterDevice) {
            newRegisterDevice = false;
            ModuleBusiness.INSTANCE.removeDevice(mPairBean.devId, new IResultCallback() {
                @Override
                public void onError(String s, String s1) {
                    L.d(TAG, "unbind onError() called with: code = [" + s + "], error = [" + s1 + "]");
                }

                @Override
                public void onSuccess() {
                    L.d(TAG, "unbind onSuccess: ");
                }
            });
        }
    }

    private void onErrorPrint(int errorCode) {
        // Common failure path. It calls both onlyDisconnect and disconnect for the address,
        // removes a freshly activated device, then reports to the listeners.
        String msg = GattCode.getCodeMsg(errorCode);
        L.i(TAG, "onErrorPrint() called with: code = [" + errorCode + "],"
                + "msg = [" + msg + "]," + " disconnect address = " + mPairBean.address);
        // 只做断开
        BLEToolManager.getInstance().getTool().onlyDisconnect(mPairBean.address);
        BLEToolManager.getInstance().getTool().disconnect(mPairBean.address);

        removeErrorDeviceFromServer();
        notifyConfigError(errorCode, msg);
    }

    @Override
    public BLEDpResponseBean getAllDpBLEDpResponseBean() {
        return dpsCache.getAllDpBLEDpResponseBean();
    }

    /**
     * 获取RSSI
     */
    @Override
    public int requestRssi(final BleRssiListener bleRssiListener) {
        // Asynchronous. It always returns 0 at once, and the listener later gets success when the
        // code is 0, together with the value.
        BLEToolManager.getInstance().getTool().readRssi(mPairBean.address, new BleReadRssiResponse() {
            @Override
            public void onResponse(int code, Integer data) {
                if (bleRssiListener != null) {
                    bleRssiListener.onResult(code == 0, data);
                }
            }
        });
        return 0;
    }

    @Override
    public void checkStateLock() {
        saveConfigLog(sendWorkerThread.getRequest().toString());
    }

    @Override
    public boolean writeFrame(final UUID service, final UUID character, final byte[] frame) {
        L.v(TAG, "writeFrame frame =[" + DataParser.bytesToString(frame)
                + "],character = " + character);
        if (TextUtils.isEmpty(mPairBean.address) || service == null || character == null) {
            return false;
        }
        if (!isBLEConnected()) {
            return false;
        }

        BLEToolManager.getInstance().getTool().write(mPairBean.address,
                service,
                character,
                frame, new BleWriteResponse() {
                    @Override
                    public void onResponse(int code) {
                        L.i(TAG, "onResponse: code = " + code);
                        saveConfigLog("writeFrame frame =[" + DataParser.bytesToString(frame)
                                + "] response code = " + code);
                        sendWorkerThread.deliverFrameResult(code == 0);
                    }
                });
        return true;
    }

    @Override
    public boolean writeFrameNoResponse(final UUID service, final UUID character, final byte[] frame) {
        L.v(TAG, "writeFrameNoResponse frame =[" + DataParser.bytesToString(frame)
                + "],character = " + character);
        if (TextUtils.isEmpty(mPairBean.address) || service == null || character == null) {
            return false;
        }
        if (!isBLEConnected()) {
            return false;
        }
        writeNoResponse(0, service, character, frame);
        return true;
    }

    /**
     * Each failed response writes again with retry + 1 until retry reaches 3. That makes up to
     * four writes (retry 0 to 3) before the worker gets false. A success at any attempt gets true.
     * The link is not checked again between attempts.
     */
    private void writeNoResponse(final int retry, final UUID service, final UUID character, final byte[] frame) {
        BLEToolManager.getInstance().getTool().writeNoRsp(mPairBean.address,
                service,
                character,
                frame,
                new BleWriteResponse() {
                    @Override
                    public void onResponse(int code) {
                        L.i(TAG, "onResponse: code = " + code);
                        if (code == 0) {
                            sendWorkerThread.deliverFrameResult(true);
                        } else if (retry < 3) {
                            L.e(TAG, "writeNoResponse() called with: retry = [" + retry + "], service = [" + service + "], character = [" + character + "], frame = [" + DataParser.bytesToString(frame) + "]");
                            writeNoResponse(retry + 1, service, character, frame);
                        } else {
                            sendWorkerThread.deliverFrameResult(false);
                        }
                    }
                });
    }

    /**
     * Both logs are keyed by the device address.
     */
    void saveConfigLog(String message) {
        BusinessLog.mInstance.saveConfigLog(mPairBean.address, message);
    }

    void saveUpdateLog(String message) {
        BusinessLog.mInstance.saveUpgradeLog(mPairBean.address, message);
    }

    private void operate(int code) {
        switch (code) {
            case STEP_GET_DEVICE_INFO: {
                // The 10 s timeout is armed before getDeviceInfo is called, so it is already
                // pending if the reply comes back at once.
                mHandler.sendEmptyMessageDelayed(CODE_SEND_DEVICE_INFO_TIME_OUT, TIME_GET_DEVICE_INFO_TIME_OUT);
                getDeviceInfo();
            }
            break;
            case STEP_REQUEST_DEVICE_PAIR: {
                requestDevicePair();
            }
            break;
            case STEP_REQUEST_DEVICE_STATUS: {
                requestDeviceAllDps();
            }
            break;
            case STEP_REQUEST_OTA: {
                // A second start while an OTA is running is dropped. Otherwise a 30 s first
                // timeout is armed, the flag is set and the queue is switched to BLOCK before
                // requestOTA sends anything.
                if (otaStatus.get()) {
                    L.e(TAG, "already in ota ing");
                    return;
                }
                mHandler.sendEmptyMessageDelayed(CODE_OTA_TIME_OUT, TIME_OTA_TIME_OUT * 2);
                otaStatus.set(true);
                sendWorkerThread.setLevel(XRequest.Level.BLOCK);
                requestOTA();
            }
            break;
            default:
                break;
        }
    }

    /**
     * Records the outcome of removing the current devId in the analytics events.
     */
    void unbindResultRecord(boolean isSuccess, String errorInfo) {
        BleAnalysisLogUtil.removeEventRecord(mPairBean.devId, isSuccess, errorInfo);
    }
}
