/*
 * Runs a Bluetooth LE session with a device that can be given Wi-Fi credentials, and then carries
 * data-point, time, unbind/reset and raw transfer traffic over that link. For a device that still
 * needs configuring, the flow is: connect, send ssid, password and token as JSON, poll the cloud
 * by token until the device is listed online, fetch its record, then report success. An
 * already-configured device is reported successful as soon as the link is up, and is then asked
 * for all its data points. Decoded device frames enter through handlerBusinessRet, which turns
 * them into acks, cache updates, listener calls or messages posted to mHandler. handleMessage
 * reacts to those messages and is where most changes to mConfigStatus happen. The outcome methods
 * clear every pending message, so the overall timeout and any queued poll die with the attempt.
 */
package com.tuya.sdk.ble.core.connect;

import android.annotation.TargetApi;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.tuya.sdk.ble.core.GattCode;
import com.tuya.sdk.ble.core.analysis.BleAnalysisLogUtil;
import com.tuya.sdk.ble.core.analysis.BleWifiStatHelper;
import com.tuya.sdk.ble.core.bean.BLEDpResponseBean;
import com.tuya.sdk.ble.core.business.ModuleBusiness;
import com.tuya.sdk.bluetooth.ConfigEventSender;
import com.tuya.sdk.ble.core.manager.BLEToolManager;
import com.tuya.sdk.ble.core.open.TuyaBleManager;
import com.tuya.sdk.ble.core.packet.TuyaDataPacket;
import com.tuya.sdk.ble.core.packet.bean.DataTransferRep;
import com.tuya.sdk.ble.core.packet.bean.DeviceStatusSendRep;
import com.tuya.sdk.ble.core.packet.bean.DpsReportRep;
import com.tuya.sdk.ble.core.packet.bean.DpsSendRep;
import com.tuya.sdk.ble.core.packet.bean.ResetRep;
import com.tuya.sdk.ble.core.packet.bean.Ret;
import com.tuya.sdk.ble.core.packet.bean.SendWiFiInfoRep;
import com.tuya.sdk.ble.core.packet.bean.Time1ReqRep;
import com.tuya.sdk.ble.core.packet.bean.Time2ReqRep;
import com.tuya.sdk.ble.core.packet.bean.TimeDpsReportRep;
import com.tuya.sdk.ble.core.packet.bean.UnbindRep;
import com.tuya.sdk.ble.core.packet.bean.WiFiConfigResultRep;
import com.tuya.sdk.ble.core.response.OnBleConfigListener;
import com.tuya.sdk.ble.core.response.OnBleNotifyListener;
import com.tuya.sdk.ble.core.sender.X2Request;
import com.tuya.sdk.ble.core.sender.XResponse;
import com.tuya.sdk.ble.core.utils.ASCUtils;
import com.tuya.sdk.ble.core.utils.ByteUtil;
import com.tuya.sdk.ble.core.utils.ByteUtils;
import com.tuya.sdk.ble.core.utils.TByteUtil;
import com.tuya.sdk.ble.core.utils.TimeZoneUtils;
import com.tuya.sdk.blelib.connect.response.BleReadRssiResponse;
import com.tuya.smart.android.ble.api.BleRssiListener;
import com.tuya.smart.android.ble.api.DataChannelListener;
import com.tuya.smart.android.ble.api.OnBleDataTransferListener;
import com.tuya.smart.android.ble.api.OnBleUpgradeListener;
import com.tuya.smart.android.common.utils.L;
import com.tuya.smart.android.mvp.bean.Result;
import com.tuya.smart.android.network.Business;
import com.tuya.smart.android.network.http.BusinessResponse;
import com.tuya.smart.interior.config.bean.ConfigDevResp;
import com.tuya.smart.interior.device.bean.GwDevResp;
import com.tuya.smart.sdk.api.IResultCallback;
import com.tuya.smart.sdk.api.ITuyaDataCallback;
import com.tuya.smart.sdk.bean.DeviceBean;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;

@TargetApi(18)
public class V2WiFiBleConfigController extends V2WiFiBaseConnect implements Handler.Callback, IConnectController {
    private static final String TAG = "tyble_WifiV2Controller";
    /**
     * Delay before the first cloud poll once the device has accepted the credentials: 4 × 1000 =
     * 4000 ms.
     */
    private static final long CONFIG_CHECK_FIRST_INTERVAL = 1000 * 4;
    /**
     * Delay between later polls (2000 ms), used after failures, after empty results and when the
     * listed device is not yet online.
     */
    private static final long CONFIG_CHECK_INTERVAL = 1000 * 2;
    /**
     * Whole-attempt limit of 100 000 ms, armed as message 111 in connectOrRegisterDevice and
     * cancelled when an outcome is reported.
     */
    private static final long TIME_CONFIG_TIME_OUT = 1000 * 100;
    // 配网步骤
    private static final int STATUS_CONFIG_IDLE = 10;
    /**
     * Configuration moves from IDLE to CONNECT_ING, then CONNECTED (message 407), then CHECK
     * (polling), then SUCCESS or FAIL. An already-configured device goes straight from CONNECT_ING
     * to SUCCESS.
     */
    private static final int STATUS_CONFIG_CONNECT_ING = 11;
    private static final int STATUS_CONFIG_SUCCESS = 12;
    private static final int STATUS_CONFIG_FAIL = 13;
    private static final int STATUS_CONFIG_CHECK = 14;
    private static final int STATUS_CONFIG_CONNECTED = 15;
    // 配网参数
    private String mToken = "";
    /**
     * The credentials are copied from mPairBean.params in startConnectDevice and read by
     * sendConfigInfoToDevice. mPwd is never null because null becomes "", while mMac may be null
     * and is then left out of the payload.
     */
    private String mPwd = "";
    private String mMac = "";
    private String mSsid = "";
    /**
     * Read by isInConfig, isPaired and isTaskOver, and by disconnectAfterConnected to decide
     * whether to reconnect. SUCCESS and FAIL make late cloud replies be ignored.
     */
    private int mConfigStatus = STATUS_CONFIG_IDLE;
    /**
     * Reset to false at each start and set by the device's result frame. While it is still false
     * in CHECK, a dropped link is re-established so that the result frame can still arrive.
     */
    private boolean isWifiResultComing = false;//标志当前配网是否已经收到设备的配网结果通知
    /**
     * Marks an attempt that sends credentials. It gates the statistics calls in the outcome
     * methods and is cleared by the first of them, so the statistics record ends only once.
     */
    private boolean isNewConfigDevice = false;//标志当前配网的设备是否是一个新的设备
    /**
     * Used only to compute the whole seconds reported with a successful configuration.
     */
    private long configStartTime = 0;//标志Config开始的时间
    /**
     * Copy-on-write lists let listeners be added or removed while a notification loop is running.
     * The register methods refuse null and duplicates.
     */
    private final List<OnBleConfigListener> listenerList = new CopyOnWriteArrayList<>();
    private final List<OnBleNotifyListener> notifyListenerList = new CopyOnWriteArrayList<>();
    private final List<OnBleDataTransferListener> transferListenerList = new CopyOnWriteArrayList<>();
    /**
     * Field initializers run after the superclass constructor, so the cache receives whatever
     * mHandler holds once V2WiFiBaseConnect has been constructed.
     */
    private DpsCache dpsCache = new DpsCache(mHandler);

    @Override
    void handlerBusinessRet(Ret ret) {
        L.w(TAG, "handlerBusinessRet: parse = " + ret);
        // The answer to the credential send (SendWiFiInfoRep). A true status posts 401 and polling
        // starts. A false status or a parse failure posts 402, which ends the attempt as an error.
        if (ret.code == 33) {
            if (!ret.reps.success()) {
                L.e(TAG, "dealWithResponse:" + "FUN_SENDER_WIFI_INFO parse error " + ret);
                mHandler.sendEmptyMessage(402);
            } else {
                if (ret.reps instanceof SendWiFiInfoRep) {
                    boolean sendStatus = ((SendWiFiInfoRep) ret.reps).status;
                    L.d(TAG, "dealWithResponse:" + "FUN_SENDER_WIFI_INFO, sendStatus = " + sendStatus);
                    if (sendStatus) {
                        mHandler.sendEmptyMessage(401);
                    } else {
                        mHandler.sendEmptyMessage(402);
                    }
                }
            }
        } else if (ret.code == 34) {
            // Set before the parse check, so even a malformed result stops
            // disconnectAfterConnected from reconnecting.
            isWifiResultComing = true;
            if (!ret.reps.success()) {
                L.e(TAG, "dealWithResponse:" + "FUN_RECEIVE_CONFIG_RESULT parse error " + ret);
            } else {
                if (ret.reps instanceof WiFiConfigResultRep) {
                    int type = ((WiFiConfigResultRep) ret.reps).type;
                    saveConfigLog("dealWithResponse: FUN_RECEIVE_CONFIG_RESULT type = " + type);
                    // The device's result is acknowledged before it is acted on. The
                    // acknowledgement is sent only when the frame parsed.
                    sendReceiveAck();
                    // Result types 1 to 6 map to messages 409 to 414, and handleMessage treats
                    // every one of them as an error. For example, type 3 posts 411, which leads to
                    // onErrorPrint(411). Any other type posts nothing, so polling carries on until
                    // success or the 111 timeout.
                    if (type == 1) {
                        mHandler.sendEmptyMessage(409);
                    } else if (type == 2) {
                        mHandler.sendEmptyMessage(410);
                    } else if (type == 3) {
                        mHandler.sendEmptyMessage(411);
                    } else if (type == 4) {
                        mHandler.sendEmptyMessage(412);
                    } else if (type == 5) {
                        mHandler.sendEmptyMessage(413);
                    } else if (type == 6) {
                        mHandler.sendEmptyMessage(414);
                    }
                }
            }
        } else if (ret.code == 5) {
            if (!ret.reps.success()) {
                L.e(TAG, "dealWithResponse:" + "FUN_SENDER_UNBIND parse error " + ret);
            } else {
                if (ret.reps instanceof UnbindRep) {
                    boolean unbindRet = ((UnbindRep) ret.reps).status;
                    L.d(TAG, "dealWithResponse:" + "FUN_SENDER_UNBIND, unbindRet = " + unbindRet);
                    // 112 is posted whatever the status, so handleMessage disconnects and reports
                    // an error once the device answers an unbind. Only the analytics record
                    // differs between success and failure.
                    mHandler.sendEmptyMessage(112);
                    if (unbindRet) {
                        unbindResultRecord(true, "");
                    } else {
                        unbindResultRecord(false, "unbindRet = " + unbindRet);
                    }
                }
            }
        } else if (ret.code == 6) {
            if (!ret.reps.success()) {
                L.e(TAG, "dealWithResponse:" + "FUN_SENDER_DEVICE_RESET parse error " + ret);
            } else {
                if (ret.reps instanceof ResetRep) {
                    boolean resetRet = ((ResetRep) ret.reps).status;
                    L.d(TAG, "dealWithResponse:" + "FUN_SENDER_DEVICE_RESET, resetRet = " + resetRet);
                    // A reset answer takes the same path as an unbind answer: message 112 plus an
                    // entry in the removal record.
                    mHandler.sendEmptyMessage(112);
                    if (resetRet) {
                        unbindResultRecord(true, "");
                    } else {
                        unbindResultRecord(false, "resetRet = " + resetRet);
                    }
                }
            }
        } else if (ret.code == 2) {
            if (!ret.reps.success()) {
                L.e(TAG, "dealWithResponse:" + "FUN_SENDER_DPS parse error " + ret);
            } else {
                // Replies to a data-point send are only logged. The caller of sendDps has already
                // been told of the outcome through the request's XResponse.
                if (ret.reps instanceof DpsSendRep) {
                    boolean sendDpsRet = ((DpsSendRep) ret.reps).status;
                    L.d(TAG, "dealWithResponse:" + "FUN_SENDER_DPS, sendDpsRet = " + sendDpsRet);
                }
            }
        } else if (ret.code == 3) {
            if (!ret.reps.success()) {
                L.e(TAG, "dealWithResponse:" + "FUN_SENDER_DEVICE_STATUS parse error " + ret);
            } else {
                if (ret.reps instanceof DeviceStatusSendRep) {
                    boolean statusQueryRet = ((DeviceStatusSendRep) ret.reps).status;
                    L.d(TAG, "dealWithResponse:" + "FUN_SENDER_DEVICE_STATUS, statusQueryRet = " + statusQueryRet);
                }
            }
        } else if (ret.code == 32769) {
            // The device expects each data-point report to be acknowledged under its own sequence
            // number. A parse failure is acknowledged with a failure byte and leaves the cache
            // alone.
            if (!ret.reps.success()) {
                L.e(TAG, "dealWithResponse:" + "FUN_RECEIVE_DP parse error " + ret);
                replayDpsReportAck(32769, ret.sn, false);
            } else {
                if (ret.reps instanceof DpsReportRep) {
                    replayDpsReportAck(32769, ret.sn, true);
                    // A report that carries no timestamp is stored with time 0.
                    dpsCache.updateDpStatus(0, ((DpsReportRep) ret.reps).bleDpResponseBean);
                }
            }
        } else if (ret.code == 32771) {
            if (!ret.reps.success()) {
                L.e(TAG, "dealWithResponse:" + "FUN_RECEIVE_TIME_DP parse error " + ret);
                replayDpsReportAck(32771, ret.sn, false);
            } else {
                if (ret.reps instanceof TimeDpsReportRep) {
                    replayDpsReportAck(32771, ret.sn, true);
                    // The timestamped variant passes the device-supplied dpTime to the cache.
                    dpsCache.updateDpStatus(((TimeDpsReportRep) ret.reps).dpTime, ((TimeDpsReportRep) ret.reps).bleDpResponseBean);
                }
            }
        } else if (ret.code == 32785) {
            if (!ret.reps.success()) {
                L.e(TAG, "dealWithResponse:" + "FUN_RECEIVE_TIME1_REQ parse error " + ret);
            } else {
                // Both time requests fetch server time first. The reply goes out under the same
                // code and sequence number, from requestTime's callback.
                if (ret.reps instanceof Time1ReqRep) {
                    requestTime(ret.sn, ret.code);
                }
            }
        } else if (ret.code == 32786) {
            if (!ret.reps.success()) {
                L.e(TAG, "dealWithResponse:" + "FUN_RECEIVE_TIME2_REQ parse error " + ret);
            } else {
                if (ret.reps instanceof Time2ReqRep) {
                    requestTime(ret.sn, ret.code);
                }
            }
        } else if (ret.code == 35) {
            if (!ret.reps.success()) {
                L.e(TAG, "dealWithResponse:" + "FUN_SENDER_DATA_TRANSFER parse error " + ret);
            } else {
                // Raw transfer data from the device goes to the transfer listeners. Empty payloads
                // are dropped in notifyDataTransferReport.
                if (ret.reps instanceof DataTransferRep) {
                    notifyDataTransferReport(((DataTransferRep) ret.reps).value);
                }
            }
        }
    }

    private void unbindResultRecord(boolean isSuccess, String msg) {
        // Records the outcome of an unbind or reset against the current devId in the analytics
        // log.
        BleAnalysisLogUtil.removeEventRecord(mPairBean.devId, isSuccess, msg);

    }

    @Override
    public void registerBleConfigListener(OnBleConfigListener listener) {
        // Null and duplicate listeners are ignored, so each registered listener is called once per
        // event.
        if (listener != null && !listenerList.contains(listener)) {
            listenerList.add(listener);
        }
    }

    @Override
    public void registerOnBLENotifyListener(OnBleNotifyListener notifyListener) {
        if (notifyListener != null && !notifyListenerList.contains(notifyListener)) {
            notifyListenerList.add(notifyListener);
        }
    }

    @Override
    public void unregisterOnBLENotifyListener(OnBleNotifyListener notifyListener) {
        if (notifyListener != null) {
            notifyListenerList.remove(notifyListener);
        }
    }

    @Override
    public void setInfo(boolean directly, boolean isForce, String address, int deviceType, String loginKey, String devId,
                        String uuid, String productId, String devName, boolean isBind, boolean isShare, Map<String, Object> params) {
        // The flags directly and isForce are not passed on. Only the remaining fields reach the
        // base setInfo.
        super.setInfo(address, deviceType, loginKey, devId, uuid, productId, devName, isBind, isShare, params);
    }

    @Override
    public String getDeviceId() {
        return mPairBean.devId;
    }

    @Override
    public int getDeviceType() {
        return mPairBean.deviceType;
    }

    @Override
    public void connectOrRegisterDevice() {
        saveConfigLog("connectDevice() called " + this + ",address = " + mPairBean.address);
        if (mConfigStatus == STATUS_CONFIG_CONNECT_ING || mConfigStatus == STATUS_CONFIG_CHECK) {
            L.w(TAG, "connectOrRegisterDevice: already in connecting mConfigStatus = " + mConfigStatus);
            // 已经是配网中了，就不要再继续init了
            return;
        }
        // Removing every message drops stale polls, result messages and the timeout left by an
        // earlier attempt, before a fresh 100 s timeout is armed.
        mHandler.removeCallbacksAndMessages(null);
        mHandler.sendEmptyMessageDelayed(111, TIME_CONFIG_TIME_OUT);
        startConnectDevice();
    }

    /**
     * Resets per-attempt state and, for a device that needs configuring, loads and checks its
     * credentials before opening the link.
     */
    private void startConnectDevice() {
        mConfigStatus = STATUS_CONFIG_CONNECT_ING;
        clearCallbacks();
        isNewConfigDevice = false;
        if (mPairBean.isNoConfig()) {
            isNewConfigDevice = true;
            Map<String, Object> params = mPairBean.params;
            String ssid = "";
            String pwd = "";
            String token = "";
            String mac = "";
            if (params != null) {
                // The values are cast to String, so a non-String value under any of these keys
                // throws ClassCastException here.
                ssid = (String) params.get("ssid");
                pwd = (String) params.get("password");
                token = (String) params.get("token");
                mac = (String) params.get("mac");
            }
            // An ssid or token that is missing or empty fails at once through message 400. The
            // link is not opened in that case, and the statistics are not started.
            if (TextUtils.isEmpty(ssid) || TextUtils.isEmpty(token)) {
                mHandler.sendEmptyMessage(400);
                return;
            }
            if (pwd == null) {
                pwd = "";
            }
            mToken = token;
            mSsid = ssid;
            mPwd = pwd;
            mMac = mac;
            configStartTime = System.currentTimeMillis();
            BleWifiStatHelper.INSTANCE.startBleWifiConfigRecord(mToken, true);
            BleWifiStatHelper.INSTANCE.traceBleWifiConfigRecord("token");
            BleWifiStatHelper.INSTANCE.onConfigStatEventStart(mToken, true);
        }
        // Cleared before connecting, so a result flag left by an earlier attempt cannot stop the
        // reconnect logic.
        isWifiResultComing = false;
        connectDevicePhy(new ConnectCallback() {
            @Override
            public void onConnectSuccess() {
                L.d(TAG, "onConnectSuccess() called");
                // A device that needs configuring goes on to send credentials through message 407.
                // A configured device is reported paired at once and asked for its full data-point
                // state.
                if (mPairBean.isNoConfig()) {
                    mHandler.sendEmptyMessage(407);
                } else {
                    notifyConfigSuccess();
                    requestDeviceAllDps();
                }
            }

            @Override
            public void onConnectFail(String code, String msg) {
                L.d(TAG, "onConnectFail() called with: msg = [" + msg + "]");
                notifyConfigError(code, msg);
            }
        });
    }

    @Override
    void disconnectAfterConnected() {
        saveConfigLog("disconnectAfterConnected() called mConfigStatus = " + mConfigStatus);
        if (!mPairBean.isNoConfig()) {
            notifyDisconnect();
        } else {
            if (mConfigStatus == STATUS_CONFIG_CHECK && !isWifiResultComing) {
                connectDevicePhy(new ConnectCallback() {
                    @Override
                    public void onConnectSuccess() {
                        L.d(TAG, "onConnectSuccess:  mConfigStatus =  " + mConfigStatus);
                        // By the time the reconnect completes, the attempt may have finished. In
                        // that case the new link is dropped again instead of being kept.
                        if (mConfigStatus != STATUS_CONFIG_CHECK) {
                            BLEToolManager.getInstance().getTool().disconnect(mPairBean.address);
                        }
                    }

                    @Override
                    public void onConnectFail(String code, String msg) {
                        L.d(TAG, "onConnectFail() called with: msg = [" + msg + "]");
                    }
                });
            }
        }
    }

    @Override
    public boolean isPaired() {
        if (mConfigStatus == STATUS_CONFIG_SUCCESS && !isBLEConnected()) {
            mConfigStatus = STATUS_CONFIG_FAIL;
        }
        return mConfigStatus == STATUS_CONFIG_SUCCESS;
    }

    @Override
    public boolean isInConfig() {
        return mConfigStatus == STATUS_CONFIG_CONNECT_ING || mConfigStatus == STATUS_CONFIG_CHECK;
    }

    @Override
    public long activeValue() {
        return this.activeValue;
    }

    @Override
    public String getTag() {
        return mPairBean.devName;
    }

    @Override
    public void stopConfig() {
        // The base cleanup runs first. Listeners then get error 113, and statistics are closed if
        // credentials were being sent.
        super.stopConfig();
        notifyConfigError(GattCode.getCodeErrorCode(113), GattCode.getCodeMsg(113));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Destroying also reports error code 1 to the config listeners. This happens on unbind and
        // reset too, since those call onDestroy.
        notifyConfigError(GattCode.getCodeErrorCode(1), GattCode.getCodeMsg(1));
    }

    private void notifyConfigSuccess() {
        // Ends the attempt as a success: the timeout and polls are cancelled, activeValue is
        // stamped, and the DP cache is bound to the device.
        saveConfigLog("notifyConfigSuccess , listener size = " + listenerList.size());
        activeValue = System.currentTimeMillis();
        mHandler.removeCallbacksAndMessages(null);
        mConfigStatus = STATUS_CONFIG_SUCCESS;
        dpsCache.setDeviceId(mPairBean.address, mPairBean.devId);
        if (isNewConfigDevice) {
            isNewConfigDevice = false;
            // After Wi-Fi configuration the BLE link is dropped on purpose. The reported duration
            // is truncated to whole seconds: for example, 12 345 ms gives 12.
            BLEToolManager.getInstance().getTool().disconnect(mPairBean.address);
            BleWifiStatHelper.INSTANCE.endBleWifiConfigRecord(true, "");
            int delta = (int) (System.currentTimeMillis() - configStartTime) / 1000;
            BleWifiStatHelper.INSTANCE.onConfigStatEventSuccess(mToken, delta, true);
        }
        synchronized (listenerList) {
            // A snapshot is taken, so a listener that registers or unregisters during the callback
            // does not change this round of notifications.
            List<OnBleConfigListener> currBackList = new ArrayList<>(listenerList);
            for (OnBleConfigListener listener : currBackList) {
                listener.onConfigSuccess(mPairBean.uuid, ModuleBusiness.INSTANCE.getDeviceBean(mPairBean.devId));
            }
            currBackList.clear();
        }
    }

    private void notifyConfigError(String code, String msg) {
        // Ends the attempt as a failure: all pending messages are cancelled and mConfigStatus
        // becomes FAIL, but the link itself is not closed here.
        saveConfigLog("notifyConfigError() called with: code = [" + code + "]"
                + ", disconnect address = " + mPairBean.address);
        mHandler.removeCallbacksAndMessages(null);
        mConfigStatus = STATUS_CONFIG_FAIL;
        if (isNewConfigDevice) {
            isNewConfigDevice = false;
            // 新设备のみ エラー
            BleWifiStatHelper.INSTANCE.endBleWifiConfigRecord(false, code);
            BleWifiStatHelper.INSTANCE.onConfigStatEventFailure(mToken, code, true);
        }
        synchronized (listenerList) {
            List<OnBleConfigListener> currBackList = new ArrayList<>(listenerList);
            for (OnBleConfigListener listener : currBackList) {
                listener.onError(mPairBean.devId, mPairBean.uuid, mPairBean.devName, mPairBean.isForce, code, msg, configErrorBean);
            }
            currBackList.clear();
        }
        // configErrorBean is handed to this round of listeners and then cleared, so a later error
        // does not carry stale details.
        configErrorBean = null;
    }

    private void notifyDisconnect() {
        L.d(TAG, "notifyDisconnect() called" + " size = " + listenerList.size());
        saveConfigLog("notifyDisconnect() called" + " size = " + listenerList.size());
        // Only the overall timeout is removed. Other queued messages, such as a pending poll, stay
        // in the queue.
        mHandler.removeMessages(111);
        mConfigStatus = STATUS_CONFIG_FAIL;
        synchronized (listenerList) {
            List<OnBleConfigListener> currBackList = new ArrayList<>(listenerList);
            for (OnBleConfigListener listener : currBackList) {
                listener.onDisconnect(mPairBean.devId, mPairBean.uuid, mPairBean.devName, false);
            }
            currBackList.clear();
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        saveConfigLog("handleMessage: msg.what = " + msg.what + ", codeMsg = " + GattCode.getCodeWhat(msg.what));
        switch (msg.what) {
            case 111:
                onErrorPrint(msg.what);
                break;
            case 112:
                onErrorPrint(msg.what);
                break;
            case 300:
                Result result = (Result) msg.obj;
                // Message 300 carries a Result whose getObj() value is forwarded as a JSON string
                // to the notify listeners.
                notifyDpStatusReport(String.valueOf(result.getObj()));
                break;
            // config
            case 400:
                onErrorPrint(msg.what);
                break;
            case 401:
                // Both this message and the credential send's onCommandSuccess call
                // startCheckResult. That method removes any pending 403 first, so only one poll is
                // ever queued.
                startCheckResult();
                break;
            case 402:
                onErrorPrint(msg.what);
                break;
            case 403:
                checkResult();
                break;
            case 409:
            case 410:
            case 411:
            case 412:
            case 413:
            case 414:
                onErrorPrint(msg.what);
                break;
            case 405:
                notifyConfigSuccess();
                break;
            case 406:
                onErrorPrint(msg.what);
                break;
            case 407:
                // The link is up for an unconfigured device. Credentials are sent next, and
                // polling starts once the device accepts them.
                mConfigStatus = STATUS_CONFIG_CONNECTED;
                sendConfigInfoToDevice();
                break;
            default:
                return super.handleMessage(msg);
        }
        return false;
    }

    private void onErrorPrint(int code) {
        // Shared error exit: the BLE link is dropped, then the message code is translated by
        // GattCode into the error code and text given to listeners.
        L.d(TAG, "onErrorPrint() called with: code = [" + code + "]"
                + ", disconnect address = " + mPairBean.address);
        BLEToolManager.getInstance().getTool().disconnect(mPairBean.address);
        notifyConfigError(GattCode.getCodeErrorCode(code), GattCode.getCodeMsg(code));
    }

    @Override
    public BLEDpResponseBean getAllDpBLEDpResponseBean() {
        return dpsCache.getAllDpBLEDpResponseBean();
    }

    @Override
    public int requestRssi(final BleRssiListener listener) {
        BLEToolManager.getInstance().getTool().readRssi(mPairBean.address, new BleReadRssiResponse() {
            @Override
            public void onResponse(int code, Integer data) {
                if (listener != null) {
                    listener.onResult(code == 0, data);
                }
            }
        });
        return 0;
    }

    @Override
    public void deviceFirmwareUpgrade(String binPackagePath, int type, String version, OnBleUpgradeListener listener) {
        // Upgrades are not supported here: the listener, which must not be null, always gets
        // onFail.
        listener.onFail("-1", "not support");
    }

    @Override
    public void unbindDevice(final IResultCallback iControlCallback) {
        X2Request x2Request = new X2Request.Builder().setAck_sn(0).setCode(5)
                .setInput(new byte[0]).setInputLength(0).setSecretKey(getSecretKey5()).setSecurityFlag(5)
                .setXResponse(new XResponse() {
                    @Override
                    public void onError(Exception e) {
                        L.e(TAG, "onError: " + e.getMessage());
                        iControlCallback.onError("error", e.getMessage());
                        onDestroy();
                    }

                    @Override
                    public void onCommandSuccess() {
                        L.d(TAG, "onCommandSuccess() called");
                        iControlCallback.onSuccess();
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                onDestroy();
                            }
                        }, 1000);
                    }
                }).builder();
        addXRequest(x2Request);
    }

    @Override
    public void resetFactory(final IResultCallback iControlCallback) {
        L.d(TAG, "resetFactory() called with: iControlCallback = [" + iControlCallback + "]");
        X2Request x2Request = new X2Request.Builder().setAck_sn(0).setCode(6)
                .setInput(new byte[0]).setInputLength(0).setSecretKey(getSecretKey5()).setSecurityFlag(5)
                .setXResponse(new XResponse() {
                    @Override
                    public void onError(Exception e) {
                        L.e(TAG, "onError: " + e.getMessage());
                        iControlCallback.onError("error", e.getMessage());
                        onDestroy();
                    }

                    @Override
                    public void onCommandSuccess() {
                        L.d(TAG, "onCommandSuccess() called");
                        iControlCallback.onSuccess();
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                onDestroy();
                            }
                        }, 1000);
                    }
                }).builder();
        addXRequest(x2Request);
    }

    @Override
    public void sendDps(String devId, String dps, final IResultCallback iControlCallback) {
        L.d(TAG, "sendDps() called with: devId = [" + devId + "],"
                + " dps = [" + dps + "], iControlCallback = [" + iControlCallback + "]");
        saveConfigLog("[publish] dps = " + dps);
        DpsSender.Combine combine = DpsSender.combineSendDps(2, devId, dps);
        if (combine.dpIdList == null || combine.dpTypeList == null || combine.valueList == null || combine.dpIdList.size() == 0) {
            L.e(TAG, "sendDps dpIdList is empty");
            saveConfigLog("[publish]no dps or dps is invalid");
            iControlCallback.onError("error", "no dps or dps is invalid");
            return;
        }
        byte[] dpsData = TuyaDataPacket.generateDpsData(combine.dpIdList, combine.dpTypeList, combine.valueList);
        X2Request x2Request = new X2Request.Builder().setAck_sn(0).setCode(2)
                .setInput(dpsData).setInputLength(dpsData.length).setSecretKey(getSecretKey5()).setSecurityFlag(5)
                .setXResponse(new XResponse() {
                    @Override
                    public void onError(Exception e) {
                        L.e(TAG, "onError: " + e.getMessage());
                        saveConfigLog("[publish] error " + e.getMessage());
                        iControlCallback.onError("error", e.getMessage());
                    }

                    @Override
                    public void onCommandSuccess() {
                        L.d(TAG, "onCommandSuccess() called");
                        saveConfigLog("[publish] onCommandSuccess ");
                        iControlCallback.onSuccess();
                    }
                }).builder();
        addXRequest(x2Request);
        // activeValue is stamped when the command is queued, not when the device answers.
        activeValue = System.currentTimeMillis();
    }

    @Override
    public void startDataChannel(DataChannelListener listener) {
        listener.onFail(-1, "not support");
    }

    @Override
    public void stopDataChannel() {

    }

    @Override
    public void uploadCache() {

    }

    @Override
    public void disconnectDevice() {
        // Message 207 is not handled in this class, so the disconnect itself happens in the base
        // handleMessage.
        mHandler.sendEmptyMessage(207);
    }

    private void sendConfigInfoToDevice() {
        // Builds the credential payload as JSON holding ssid, pwd and token, plus mac when one is
        // present. The payload ends with one zero byte after the JSON text.
        Map<String, String> map = new HashMap<>();
        map.put("ssid", mSsid);
        map.put("pwd", mPwd);
        map.put("token", mToken);
        if (!TextUtils.isEmpty(mMac)) {
            map.put("mac", mMac);
        }
        String json = JSON.toJSONString(map);
        byte[] bJson = ByteUtils.stringToByte(json);
        byte[] input = ByteUtil.mergeBytes(bJson, new byte[]{0});
        // Unlike the other commands, this one and the result acknowledgement use security flag 2
        // with getSecretKey(2). A send error is only logged, so the attempt then ends through the
        // 100 s timeout.
        X2Request x2Request = new X2Request.Builder().setAck_sn(0).setCode(33)
                .setInput(input).setInputLength(input.length).setSecretKey(getSecretKey(2)).setSecurityFlag(2)
                .setXResponse(new XResponse() {
                    @Override
                    public void onError(Exception e) {
                        L.e(TAG, "onError: " + e.getMessage());
                    }

                    @Override
                    public void onCommandSuccess() {
                        L.d(TAG, "onCommandSuccess() called");
                        startCheckResult();
                    }
                }).builder();
        addXRequest(x2Request);
    }

    private void sendReceiveAck() {
        // Acknowledges the device's configuration result with a single zero byte under the same
        // code 34.
        byte[] input = new byte[]{0};
        X2Request x2Request = new X2Request.Builder().setAck_sn(0).setCode(34)
                .setInput(input).setInputLength(input.length).setSecretKey(getSecretKey(2)).setSecurityFlag(2)
                .setXResponse(new XResponse() {
                    @Override
                    public void onError(Exception e) {
                        L.e(TAG, "onError: " + e.getMessage());
                    }

                    @Override
                    public void onCommandSuccess() {
                        L.d(TAG, "onCommandSuccess() called");

                    }
                }).builder();
        addXRequest(x2Request);
    }

    private void startCheckResult() {
        // Moves into polling. The first check waits 4 s, and any already-queued check is removed
        // so that checks never run twice in parallel.
        mConfigStatus = STATUS_CONFIG_CHECK;
        mHandler.removeMessages(403);
        mHandler.sendEmptyMessageDelayed(403, CONFIG_CHECK_FIRST_INTERVAL);
    }

    private void checkResult() {
        // The cloud is queried with characters 2 to 9 of the token when it has at least 10
        // characters. For example, "AB12345678CD" becomes "12345678". Shorter tokens are sent
        // whole.
        String severToken;
        if (mToken.length() >= 10) {
            severToken = mToken.substring(2, 10);
        } else {
            severToken = mToken;
        }
        mBusiness.getDevsByToken2(severToken, new Business.ResultListener<ConfigDevResp>() {
            @Override
            public void onFailure(BusinessResponse businessResponse, ConfigDevResp configDevResp, String s) {
                // Late replies after success or failure are dropped, so they neither post messages
                // nor re-arm polling.
                if (isTaskOver()) {
                    return;
                }
                BleWifiStatHelper.INSTANCE.traceBleWifiConfigRecord("token_failure");
                // Only an "EXPIRE" error stops polling, through 406. Any other failure retries
                // after 2 s, leaving the 100 s timeout as the limit.
                if (!TextUtils.equals(businessResponse.getErrorCode(), "EXPIRE")) {
                    mHandler.sendEmptyMessageDelayed(403, CONFIG_CHECK_INTERVAL);
                } else {
                    mHandler.sendEmptyMessage(406);
                }

            }

            @Override
            public void onSuccess(BusinessResponse bizResponse, ConfigDevResp bizResult, String s) {
                if (isTaskOver()) {
                    return;
                }
                ArrayList<GwDevResp> devResps = bizResult.getSuccessDevices();
                if (devResps == null) {
                    devResps = new ArrayList<>();
                }
                saveConfigLog("onSuccess: devResps size= " + devResps.size());
                // Only the first listed device is examined. It must be online before its record is
                // fetched; otherwise polling continues.
                if (devResps.size() > 0) {
                    if (devResps.get(0).isOnline) {
                        saveConfigLog("onSuccess: isOnline = true");
                        requestDeviceInfoFromServer(devResps.get(0).getId());
                    } else {
                        BleWifiStatHelper.INSTANCE.traceBleWifiConfigRecord("online");
                        mHandler.sendEmptyMessageDelayed(403, CONFIG_CHECK_INTERVAL);
                    }
                } else {
                    mHandler.sendEmptyMessageDelayed(403, CONFIG_CHECK_INTERVAL);
                }
            }
        });
    }

    private void requestDeviceInfoFromServer(final String devId) {
        // Fetches the configured device's record, adopts its id, name and login key, announces the
        // addition and then finishes with message 405.
        BleWifiStatHelper.INSTANCE.traceBleWifiConfigRecord("update_device");
        ModuleBusiness.INSTANCE.queryDev(devId, new ITuyaDataCallback<DeviceBean>() {
            @Override
            public void onSuccess(DeviceBean result) {
                if (isTaskOver()) {
                    return;
                }
                mPairBean.devId = result.devId;
                mPairBean.devName = result.name;
                String localKey = result.localKey;
                String loginKey = localKey;
                // The login key is the first 6 characters of localKey. For example, "abcdefghij"
                // gives "abcdef". A null key or one shorter than 6 is kept as it is.
                if (localKey != null && localKey.length() >= 6) {
                    loginKey = localKey.substring(0, 6);
                }
                mPairBean.loginKey = loginKey;
                ConfigEventSender.sendDeviceAdded(TuyaBleManager.INSTANCE.getHomeId(), mPairBean.devId);
                mHandler.sendEmptyMessage(405);


            }

            @Override
            public void onError(String errorCode, String errorMessage) {
                if (isTaskOver()) {
                    return;
                }
                BleWifiStatHelper.INSTANCE.traceBleWifiConfigRecord("update_device_failure");
                // A failed fetch goes back to polling instead of failing, so the next successful
                // poll retries the fetch.
                mHandler.sendEmptyMessageDelayed(403, CONFIG_CHECK_INTERVAL);
            }


        });
    }

    private boolean isTaskOver() {
        // True once an outcome has been reported. The async cloud callbacks use it to stop acting.
        return mConfigStatus == STATUS_CONFIG_SUCCESS || mConfigStatus == STATUS_CONFIG_FAIL;
    }


    private void requestDeviceAllDps() {
        // Asks the device for all its current data points. The answer to this command is only
        // logged in handlerBusinessRet.
        X2Request x2Request = new X2Request.Builder().setAck_sn(0).setCode(3)
                .setInput(new byte[0]).setInputLength(0).setSecretKey(getSecretKey5()).setSecurityFlag(5)
                .setXResponse(new XResponse() {
                    @Override
                    public void onError(Exception e) {
                        L.e(TAG, "onError: " + e.getMessage());
                    }

                    @Override
                    public void onCommandSuccess() {
                        L.d(TAG, "onCommandSuccess() called");
                    }
                }).builder();
        addXRequest(x2Request);
    }

    private void replayDpsReportAck(int code, int ack_sn, boolean success) {
        // Echoes the report's code and the device's sequence number. The payload is 0 on success
        // and 1 on failure.
        byte[] input = new byte[]{success ? (byte) 0 : (byte) 1};
        X2Request x2Request = new X2Request.Builder().setAck_sn(ack_sn).setCode(code)
                .setInput(input).setInputLength(input.length).setSecretKey(getSecretKey5()).setSecurityFlag(5)
                .setXResponse(new XResponse() {
                    @Override
                    public void onError(Exception e) {
                        L.e(TAG, "onError: " + e.getMessage());
                    }

                    @Override
                    public void onCommandSuccess() {
                        L.d(TAG, "onCommandSuccess() called");
                    }
                }).builder();
        addXRequest(x2Request);
    }

    private void requestTime(final int ack_sn, final int code) {
        // Server time comes back in seconds and is multiplied by 1000 for the senders. On failure
        // nothing is sent, so the device's request goes unanswered.
        mBusiness.getTime(new Business.ResultListener<Long>() {
            @Override
            public void onFailure(BusinessResponse businessResponse, Long aLong, String s) {
                L.e(TAG, "getTime onFailure code = " + businessResponse.getErrorCode() + ", msg = " + businessResponse.getErrorMsg());
                saveConfigLog("getTime onFailure code = " + businessResponse.getErrorCode() + ", msg = " + businessResponse.getErrorMsg());
            }

            @Override
            public void onSuccess(BusinessResponse businessResponse, Long aLong, String s) {
                L.d(TAG, "onSuccess() called with: businessResponse = [" + businessResponse + "], aLong = [" + aLong + "], s = [" + s + "]");
                saveConfigLog("update Time = " + aLong);
                if (code == 32785) {
                    sendTimestampToDevice(aLong * 1000, ack_sn);
                } else if (code == 32786) {
                    sendTimeToDevice(aLong * 1000, ack_sn);
                }
            }
        });
    }

    private void sendTimestampToDevice(long timestamp, final int ack_sn) {
        // The millisecond timestamp is left-padded with zeros to 13 digits. For example, 1000
        // becomes "0000000001000". It is sent as ASCII digits, followed by the zone value from
        // TimeZoneUtils packed by TByteUtil.int2TwoBytes.
        String stringTime = String.valueOf(timestamp);
        StringBuilder sb = new StringBuilder(stringTime);
        for (int i = stringTime.length(); i < 13; i++) {
            sb.insert(0, "0");
        }
        final byte[] asc = ASCUtils.stringToByte(sb.toString());
        byte[] zoneByte = TByteUtil.int2TwoBytes(TimeZoneUtils.getTimeZoneIntValueBy100Times());
        saveConfigLog("update Time = " + sb.toString() + ",zone=  " + TimeZoneUtils.getTimeZoneIntValueBy100Times());
        byte[] input = ByteUtil.mergeBytes(asc, zoneByte);
        X2Request x2Request = new X2Request.Builder().setAck_sn(ack_sn).setCode(32785)
                .setInput(input).setInputLength(input.length).setSecretKey(getSecretKey5()).setSecurityFlag(5)
                .setXResponse(new XResponse() {
                    @Override
                    public void onError(Exception e) {
                        L.e(TAG, "onError: " + e.getMessage());
                    }

                    @Override
                    public void onCommandSuccess() {
                        L.d(TAG, "onCommandSuccess() called");
                    }
                }).builder();
        addXRequest(x2Request);
    }

    private void sendTimeToDevice(long timestamp, final int ack_sn) {
        // The Calendar uses the default zone, so subtracting that zone's offset at this instant,
        // DST included, makes the fields read as UTC. For example, 08:00 local at UTC+8 yields
        // hour 0.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timestamp);
        TimeZone zone = TimeZone.getDefault();
        int offset = zone.getOffset(timestamp);
        calendar.add(Calendar.MILLISECOND, -offset);
        // Calendar.MONTH starts at 0, hence the +1. DAY_OF_WEEK is 1 for Sunday, so week runs from
        // 0 for Sunday to 6 for Saturday. The year is sent minus 2000.
        int year = calendar.get(Calendar.YEAR) - 2000;
        int month = calendar.get(Calendar.MONTH) + 1;
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int min = calendar.get(Calendar.MINUTE);
        int sec = calendar.get(Calendar.SECOND);
        int week = calendar.get(Calendar.DAY_OF_WEEK) - 1;
        saveConfigLog("update2 Time  year = " + year + ",month = "
                + month + ",day = " + day + ",hour = " + hour
                + ",min = " + min + ",sec = " + sec +
                ",week= " + week + ", zone = " + TimeZoneUtils.getTimeZoneIntValueBy100Times());

        // Each field is cast to one byte in the order year, month, day, hour, minute, second,
        // weekday, and the zone bytes follow.
        byte[] time = new byte[]{(byte) year, (byte) month, (byte) day, (byte) hour, (byte) min,
                (byte) sec, (byte) week};
        byte[] zoneByte = TByteUtil.int2TwoBytes(TimeZoneUtils.getTimeZoneIntValueBy100Times());
        byte[] input = ByteUtil.mergeBytes(time, zoneByte);
        X2Request x2Request = new X2Request.Builder().setAck_sn(ack_sn).setCode(32786)
                .setInput(input).setInputLength(input.length).setSecretKey(getSecretKey5()).setSecurityFlag(5)
                .setXResponse(new XResponse() {
                    @Override
                    public void onError(Exception e) {
                        L.e(TAG, "onError: " + e.getMessage());
                    }

                    @Override
                    public void onCommandSuccess() {
                        L.d(TAG, "onCommandSuccess() called");
                    }
                }).builder();
        addXRequest(x2Request);
    }

    private void notifyDpStatusReport(String jsonString) {
        // Empty strings are dropped. A snapshot of the listener list is taken, so changes made
        // during a callback do not affect this round.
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

    @Override
    public void registerTransferListener(OnBleDataTransferListener listener) {
        // Null and duplicate listeners are ignored.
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
    public void publishTransferData(byte[] raw, final IResultCallback iResultCallback) {
        // Empty data is rejected at once. For data that is sent, this callback reports the
        // outcome of the send.
        if (raw == null || raw.length == 0) {
            if (iResultCallback != null) {
                iResultCallback.onError("error", "data is empty");
            }
            return;
        }
        // Raw data goes out under command 35 with security flag 5. The same code is used when the
        // device reports data back in handlerBusinessRet.
        X2Request x2Request = new X2Request.Builder().setAck_sn(0).setCode(35)
                .setInput(raw).setInputLength(raw.length).setSecretKey(getSecretKey5()).setSecurityFlag(5)
                .setXResponse(new XResponse() {
                    @Override
                    public void onError(Exception e) {
                        L.e(TAG, "onError: " + e.getMessage());
                        if (iResultCallback != null) {
                            iResultCallback.onError("error", e.getMessage());
                        }
                    }

                    @Override
                    public void onCommandSuccess() {
                        L.d(TAG, "onCommandSuccess() called");
                        if (iResultCallback != null) {
                            iResultCallback.onSuccess();
                        }
                    }
                }).builder();
        addXRequest(x2Request);
    }

    void notifyDataTransferReport(byte[] data) {
        // A null or empty payload is dropped. Otherwise a snapshot of the listeners each receives
        // the same array.
        if (data == null || data.length == 0) {
            return;
        }
        synchronized (transferListenerList) {
            List<OnBleDataTransferListener> currBackList = new ArrayList<>(transferListenerList);
            for (OnBleDataTransferListener listener : currBackList) {
                listener.onReceive(data);
            }
        }

    }
}
