/*
 * Drives Wi-Fi provisioning of a device over Bluetooth LE, and then acts as its BLE channel for
 * data points, raw data, unbind and reset. disconnect2 posts a 100-second timeout and calls
 * startConnect. In no-config mode a working link leads, through handler message 407, to
 * sendWifiInfo, then scheduleStatusCheck, then repeated queryDeviceOnline server polls until
 * updateDeviceInfo posts 405 and notifyConfigSuccess runs. Device replies arrive in onRetReceived,
 * which turns them into handler messages, acks or listener calls, and handleMessage routes each
 * message to its step. configStatus is the state every step reads or writes, and a success or
 * failure status makes late asynchronous callbacks return without effect.
 */
package com.tuya.sdk.bluetooth;

import android.annotation.TargetApi;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.tuya.sdk.ble.core.analysis.BleWifiStatHelper;
import com.tuya.sdk.ble.core.bean.BLEDpResponseBean;
import com.tuya.sdk.ble.core.business.ModuleBusiness;
import com.tuya.sdk.ble.core.controller.bean.ControllerBean;
import com.tuya.sdk.ble.core.open.TuyaBleManager;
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

/**
 * WiFi V2 配网控制器
 * <p>
 * 通过蓝牙向设备发送 WiFi 配网信息，并通过服务端轮询确认设备是否上线。
 */
@TargetApi(18)
public class WifiV2Controller extends BaseConnect
        implements Handler.Callback, BleChannel {

    public static final String TAG = "tyble_WifiV2Controller";

    // ==================== 超时与轮询参数 ====================
    public static final long CONNECT_TIMEOUT_MS = 100_000L;
    /**
     * Delay before the first server poll after Wi-Fi details are sent or acknowledged; only
     * scheduleStatusCheck uses it.
     */
    public static final long STATUS_CHECK_DELAY_MS = 4_000L;
    /**
     * Gap between later polls. It is reused after each not-online, empty or non-expiry failure
     * answer, and after a failed device-detail query.
     */
    public static final long POLL_DELAY_MS = 2_000L;

    // ==================== WiFi 层内部状态机 ====================
    /**
     * 配网状态：
     * <pre>
     * 10 空闲，11 连接中，12 配网成功，13 配网失败或已断开，
     * 14 等待设备上线，15 正在发送 WiFi 信息
     * </pre>
     */
    public static final int STATE_IDLE2 = 10;
    /**
     * Set by startConnect; disconnect2 ignores new requests in this state, and isOnline reports
     * true for it.
     */
    public static final int STATE_CONNECTING2 = 11;
    /**
     * Set only by notifyConfigSuccess; isConnected drops it to the failed state once isConnected2
     * reports no link.
     */
    public static final int STATE_CONFIG_SUCCESS = 12;
    /**
     * Set by notifyConfigError2, notifyDisconnect4 and isConnected. Together with success it is
     * one of the two terminal states that make server and device-detail callbacks return early.
     */
    public static final int STATE_CONFIG_FAILED = 13;
    /**
     * Set by scheduleStatusCheck. It blocks a second disconnect2 call and, in no-config mode, lets
     * onDisconnected reconnect the BLE link while the result is still pending.
     */
    public static final int STATE_WAITING_ONLINE = 14;
    /**
     * Set by handleMessage on message 407 just before sendWifiInfo; no check in this class looks
     * for it.
     */
    public static final int STATE_SENDING_CONFIG = 15;

    // ==================== WiFi 凭证 ====================
    public String token = "";
    /**
     * The credentials are only filled in by startConnect in no-config mode. password falls back to
     * an empty string when absent, while mac may end up null, which sendWifiInfo treats like empty
     * and leaves out.
     */
    public String password = "";
    public String mac = "";
    public String ssid = "";

    // ==================== 配网状态 ====================
    public int configStatus = STATE_IDLE2;
    /**
     * Set as soon as any command-34 reply arrives, even one that fails to parse, and cleared by
     * startConnect; onDisconnected reconnects only while it is false.
     */
    public boolean configResultReceived = false;
    /**
     * Marks that the current attempt began in no-config mode. The first success or error
     * notification clears it, so the statistics end record and the success-time BLE disconnect
     * happen once per attempt.
     */
    public boolean noConfigMode = false;
    /**
     * Start of the no-config attempt in milliseconds. notifyConfigSuccess subtracts it from the
     * current time and divides by 1000 for the statistics duration, so 12,500 ms elapsed reports
     * 12.
     */
    public long configStartTime = 0;

    // ==================== 监听列表 ====================
    public final List<DeviceCallback> configListeners = new CopyOnWriteArrayList<>();
    /**
     * Receivers of raw data from command-35 replies; addTransferListener keeps out null and
     * duplicate entries.
     */
    public final List<OnBleDataTransferListener> dataTransferListeners = new CopyOnWriteArrayList<>();
    /**
     * Reads handler when the object is built, after the base constructor has run.
     * notifyConfigSuccess binds it to the device address and devId, and it receives every
     * data-point report from onRetReceived.
     */
    public DpsCache dpReportHandler = new DpsCache(handler);

    // ==================== 连接流程 ====================

    /**
     * 判断是否已完成配网（成功或失败均视为终态）。
     */
    private boolean isConfigFinished() {
        // Used as a guard by the asynchronous server and device-detail callbacks, so a reply that
        // arrives after timeout, error or success cannot post another poll or a second success.
        return configStatus == STATE_CONFIG_SUCCESS
                || configStatus == STATE_CONFIG_FAILED;
    }

    /**
     * Unbind (command 5) and reset (command 6) replies both report through here with the current
     * devId; a failure carries the returned status as its error text.
     */
    private void reportUnbindResult(boolean success, String errorCode) {
        MeshLogReporter.reportDeleteResult(
                pairBean.devId, success, errorCode);
    }

    /**
     * Begins one connect attempt: it sets the connecting state, loads Wi-Fi details in no-config
     * mode, then opens the BLE link through connectDevice3. It also resets configResultReceived
     * and noConfigMode, so nothing from an earlier try carries over.
     */
    private void startConnect() {
        configStatus = STATE_CONNECTING2;
        clearCallbacks();

        // 无网配网模式：从参数中读取 WiFi 信息
        noConfigMode = false;
        // In no-config mode ssid and token are required. A missing or empty one posts message 400,
        // which handleErrorCode turns into a disconnect and an error report, and the method
        // returns before any connection is tried.
        if (pairBean.isNoConfig()) {
            noConfigMode = true;
            String newSsid = "";
            String newPassword = "";
            String newToken = "";
            String newMac = "";
            Map<String, Object> params = pairBean.params;
            if (params != null) {
                newSsid = (String) params.get("ssid");
                newPassword = (String) params.get("password");
                newToken = (String) params.get("token");
                newMac = (String) params.get("mac");
            }
            if (TextUtils.isEmpty(newSsid) || TextUtils.isEmpty(newToken)) {
                handler.sendEmptyMessage(400);
                return;
            }
            // A null password becomes an empty string, so the pwd value sent later is a string
            // rather than null.
            if (newPassword == null) {
                newPassword = "";
            }
            token = newToken;
            ssid = newSsid;
            password = newPassword;
            mac = newMac;
            // The start time and statistics records are only taken here, so the success and
            // failure records in the notify methods apply to no-config attempts alone.
            configStartTime = System.currentTimeMillis();
            // 记录配网开始事件
            BleWifiStatHelper.INSTANCE.startBleWifiConfigRecord(token, true);
            BleWifiStatHelper.INSTANCE.traceBleWifiConfigRecord("token");
            BleWifiStatHelper.INSTANCE.onConfigStatEventStart(token, true);
        }
        configResultReceived = false;
        // On a live link, no-config mode hands over to message 407 to send Wi-Fi details through
        // the handler. Otherwise the device counts as configured at once and its status is queried
        // with command 3. A link failure goes straight to notifyConfigError2 without a disconnect.
        connectDevice3(new ConnectCallback() {
            @Override
            public void onConnectSuccess() {
                L.d(TAG, "onConnectSuccess() called");
                if (pairBean.isNoConfig()) {
                    handler.sendEmptyMessage(407);
                } else {
                    notifyConfigSuccess();
                    sendDeviceStatusQuery();
                }
            }

            @Override
            public void onConnectFailed(String code, String msg) {
                L.d(TAG, "onConnectFail() called with: msg = [" + msg + "]");
                notifyConfigError2(code, msg);
            }
        });
    }

    /**
     * Terminal success step. It cancels every pending handler message, including the connect
     * timeout and any queued poll, sets the success state, and gives each config listener the
     * updated device bean. In no-config mode it also drops the BLE link and records the elapsed
     * seconds.
     */
    private void notifyConfigSuccess() {
        logMessage("notifyConfigSuccess , listener size = "
                + configListeners.size());
        lastActiveTime = System.currentTimeMillis();
        handler.removeCallbacksAndMessages(null);
        configStatus = STATE_CONFIG_SUCCESS;
        dpReportHandler.init(pairBean.address, pairBean.devId);
        if (noConfigMode) {
            noConfigMode = false;
            BluetoothClientHolder.getInstance().getBluetoothClient()
                    .disconnect(pairBean.address);
            // 记录配网成功事件
            BleWifiStatHelper.INSTANCE.endBleWifiConfigRecord(true, "");
            int time = (int) (System.currentTimeMillis() - configStartTime) / 1000;
            BleWifiStatHelper.INSTANCE.onConfigStatEventSuccess(token, time, true);
        }
        // Listeners are called on a copy, so a listener added or removed during the loop does not
        // change this round.
        synchronized (configListeners) {
            List<DeviceCallback> callbacks = new ArrayList<>(configListeners);
            for (DeviceCallback listener : callbacks) {
                listener.onDeviceUpdate(pairBean.uuid,
                        ModuleBusiness.INSTANCE.getDeviceBean(pairBean.devId));
            }
            callbacks.clear();
        }
    }


    /**
     * Terminal failure step. It cancels all handler messages, sets the failed state, ends the
     * no-config statistics record with the code, and passes code, message and configError to every
     * listener. configError is cleared afterwards so its details are not reported again on a later
     * failure.
     */
    private void notifyConfigError2(String code, String msg) {
        logMessage("notifyConfigError() called with: code = [" + code
                + "], disconnect address = " + pairBean.address);
        handler.removeCallbacksAndMessages(null);
        configStatus = STATE_CONFIG_FAILED;
        if (noConfigMode) {
            noConfigMode = false;
            // 记录配网失败事件
            BleWifiStatHelper.INSTANCE.endBleWifiConfigRecord(false, code);
            BleWifiStatHelper.INSTANCE.onConfigStatEventFailure(token, code, true);
        }
        synchronized (configListeners) {
            List<DeviceCallback> callbacks = new ArrayList<>(configListeners);
            for (DeviceCallback listener : callbacks) {
                listener.onReportResult(pairBean.devId, pairBean.uuid,
                        pairBean.devName, pairBean.isForce, code, msg, configError);
            }
            callbacks.clear();
        }
        configError = null;
    }

    /**
     * Runs on a BLE disconnect outside no-config mode. Only the timeout message 111 is removed, so
     * other queued messages stay, and listeners get an offline status change rather than an error
     * report.
     */
    private void notifyDisconnect4() {
        L.d(TAG, "notifyDisconnect() called size = " + configListeners.size());
        logMessage("notifyDisconnect() called size = " + configListeners.size());
        handler.removeMessages(111);
        configStatus = STATE_CONFIG_FAILED;

        synchronized (configListeners) {
            List<DeviceCallback> callbacks = new ArrayList<>(configListeners);
            for (DeviceCallback listener : callbacks) {
                listener.onStatusChange(pairBean.devId, pairBean.uuid,
                        pairBean.devName, false);
            }
            callbacks.clear();
        }
    }

    // ==================== 错误处理 ====================

    private void handleErrorCode(int errorCode) {
        // Shared error path for handler messages. It disconnects the BLE link at the device
        // address, then reports the code mapped by ErrorCode.toDeviceCode, with its description,
        // through notifyConfigError2.
        L.d(TAG, "onErrorPrint() called with: code = [" + errorCode
                + "], disconnect address = " + pairBean.address);
        BluetoothClientHolder.getInstance().getBluetoothClient()
                .disconnect(pairBean.address);
        notifyConfigError2(ErrorCode.toDeviceCode(errorCode),
                ErrorCode.getErrorDescription(errorCode));
    }

    // ==================== WiFi 信息下发 ====================

    /**
     * 向设备发送 ssid、密码、token（以及可选的 mac），JSON 串以 0 结尾。
     */
    private void sendWifiInfo() {
        // Builds a JSON object with keys ssid, pwd, token and, if present, mac, then encodes it to
        // bytes and appends one zero byte as terminator. The request uses security flag 2 with
        // getSecretKey2(2), unlike the flag-5 requests sent after setup. Its sequence field is the
        // total data length, terminator included.
        Map<String, String> wifiInfo = new HashMap<>();
        wifiInfo.put("ssid", ssid);
        wifiInfo.put("pwd", password);
        wifiInfo.put("token", token);
        if (!TextUtils.isEmpty(mac)) {
            wifiInfo.put("mac", mac);
        }
        byte[] data = ByteUtils2.concatBytes(StringCodec.toBytes(JSON.toJSONString(wifiInfo)), new byte[]{0});
        // A successful send starts the wait for the device to go online without waiting for the
        // device's command-33 reply. A later successful reply schedules the same check again, and
        // scheduleStatusCheck handles that by replacing the pending poll.
        X2Request request = new X2Request.Builder()
                .setAckSn(0)
                .setCode(33)
                .setData(data)
                .setSequence(data.length)
                .setPayload(getSecretKey2(2))
                .setSecurityFlag(2)
                .setCipherConfig(new CompletionCallback() {
                    @Override
                    public void onError(Exception e) {
                        L.e(TAG, "onError: " + e.getMessage());
                    }

                    @Override
                    public void onSuccess() {
                        L.d(TAG, "onCommandSuccess() called");
                        scheduleStatusCheck();
                    }
                })
                .build();
        sendX2Request(request);
    }

    /**
     * Dispatches each parsed device reply by its command code. Provisioning replies only post
     * handler messages, so the work they cause runs in handleMessage. Data reports are acked at
     * once with the reply's sn, and codes not listed here are ignored.
     */
    @Override
    public void onRetReceived(Ret ret) {
        L.w(TAG, "handlerBusinessRet: parse = " + ret);
        // Reply to sendWifiInfo. A parse failure or a false status posts 402, which ends the
        // attempt through handleErrorCode; a true status posts 401, which starts the online check.
        if (ret.code == 33) {
            if (!ret.reps.success()) {
                L.e(TAG, "dealWithResponse:FUN_SENDER_WIFI_INFO parse error " + ret);
                handler.sendEmptyMessage(402);
            } else if (ret.reps instanceof SendWiFiInfoRep) {
                boolean sendStatus = ((SendWiFiInfoRep) ret.reps).status;
                L.d(TAG, "dealWithResponse:FUN_SENDER_WIFI_INFO, sendStatus = " + sendStatus);
                if (sendStatus) {
                    handler.sendEmptyMessage(401);
                } else {
                    handler.sendEmptyMessage(402);
                }
            }
        } else if (ret.code == 34) {
            // The device's own provisioning result. The flag is set before parsing, so
            // onDisconnected stops reconnecting even when the reply is malformed.
            configResultReceived = true;
            if (!ret.reps.success()) {
                L.e(TAG, "dealWithResponse:FUN_RECEIVE_CONFIG_RESULT parse error " + ret);
            } else if (ret.reps instanceof WiFiConfigResultRep) {
                int type = ((WiFiConfigResultRep) ret.reps).type;
                logMessage("dealWithResponse: FUN_RECEIVE_CONFIG_RESULT type = " + type);
                // The ack goes out before the type is handled, so the device gets it even though
                // each known type then ends the attempt. Types 1 to 6 map one to one onto messages
                // 409 to 414, so type 3 posts 411, and all of them reach handleErrorCode; any
                // other type posts nothing.
                sendConfigResultAck();
                switch (type) {
                    case 1:
                        handler.sendEmptyMessage(409);
                        break;
                    case 2:
                        handler.sendEmptyMessage(410);
                        break;
                    case 3:
                        handler.sendEmptyMessage(411);
                        break;
                    case 4:
                        handler.sendEmptyMessage(412);
                        break;
                    case 5:
                        handler.sendEmptyMessage(413);
                        break;
                    case 6:
                        handler.sendEmptyMessage(414);
                        break;
                }
            }
        } else if (ret.code == 5) {
            if (!ret.reps.success()) {
                L.e(TAG, "dealWithResponse:FUN_SENDER_UNBIND parse error " + ret);
            } else if (ret.reps instanceof UnbindRep) {
                boolean unbindRet = ((UnbindRep) ret.reps).status;
                L.d(TAG, "dealWithResponse:FUN_SENDER_UNBIND, unbindRet = " + unbindRet);
                // Both outcomes post 112, which handleMessage routes through handleErrorCode. An
                // unbind reply therefore always ends with a BLE disconnect and a listener error
                // report, and the status only decides the result logged by reportUnbindResult.
                handler.sendEmptyMessage(112);
                if (unbindRet) {
                    reportUnbindResult(true, "");
                } else {
                    reportUnbindResult(false, "unbindRet = " + unbindRet);
                }
            }
        } else if (ret.code == 6) {
            if (!ret.reps.success()) {
                L.e(TAG, "dealWithResponse:FUN_SENDER_DEVICE_RESET parse error " + ret);
            } else if (ret.reps instanceof ResetRep) {
                boolean resetRet = ((ResetRep) ret.reps).status;
                L.d(TAG, "dealWithResponse:FUN_SENDER_DEVICE_RESET, resetRet = " + resetRet);
                // Same handling as the unbind reply, for a factory reset.
                handler.sendEmptyMessage(112);
                if (resetRet) {
                    reportUnbindResult(true, "");
                } else {
                    reportUnbindResult(false, "resetRet = " + resetRet);
                }
            }
        } else if (ret.code == 2) {
            // Replies to sendCommand (code 2) and sendDeviceStatusQuery (code 3) only log their
            // status; sendCommand's caller is answered by the request's own completion callback
            // instead.
            if (!ret.reps.success()) {
                L.e(TAG, "dealWithResponse:FUN_SENDER_DPS parse error " + ret);
            } else if (ret.reps instanceof DpsSendRep) {
                boolean sendDpsRet = ((DpsSendRep) ret.reps).status;
                L.d(TAG, "dealWithResponse:FUN_SENDER_DPS, sendDpsRet = " + sendDpsRet);
            }
        } else if (ret.code == 3) {
            if (!ret.reps.success()) {
                L.e(TAG, "dealWithResponse:FUN_SENDER_DEVICE_STATUS parse error " + ret);
            } else if (ret.reps instanceof DeviceStatusSendRep) {
                boolean statusQueryRet = ((DeviceStatusSendRep) ret.reps).status;
                L.d(TAG, "dealWithResponse:FUN_SENDER_DEVICE_STATUS, statusQueryRet = " + statusQueryRet);
            }
        } else if (ret.code == 32769) {
            // Data-point reports are acked with the incoming sn, with byte 0 for a good parse and
            // 1 for a bad one. Untimed reports go to the cache with time 0, while code 32771
            // passes the report's own dpTime.
            if (!ret.reps.success()) {
                L.e(TAG, "dealWithResponse:FUN_RECEIVE_DP parse error " + ret);
                sendResponseAck(32769, ret.sn, false);
            } else if (ret.reps instanceof DpsReportRep) {
                sendResponseAck(32769, ret.sn, true);
                dpReportHandler.updateDpStatus(0,
                        ((DpsReportRep) ret.reps).bleDpResponseBean);
            }
        } else if (ret.code == 32771) {
            if (!ret.reps.success()) {
                L.e(TAG, "dealWithResponse:FUN_RECEIVE_TIME_DP parse error " + ret);
                sendResponseAck(32771, ret.sn, false);
            } else if (ret.reps instanceof TimeDpsReportRep) {
                sendResponseAck(32771, ret.sn, true);
                TimeDpsReportRep rep = (TimeDpsReportRep) ret.reps;
                dpReportHandler.updateDpStatus(rep.dpTime, rep.bleDpResponseBean);
            }
        } else if (ret.code == 32785) {
            // Both time requests fetch server time and answer with the same sn and code;
            // requestServerTime uses the code to pick the reply format.
            if (!ret.reps.success()) {
                L.e(TAG, "dealWithResponse:FUN_RECEIVE_TIME1_REQ parse error " + ret);
            } else if (ret.reps instanceof Time1ReqRep) {
                requestServerTime(ret.sn, ret.code);
            }
        } else if (ret.code == 32786) {
            if (!ret.reps.success()) {
                L.e(TAG, "dealWithResponse:FUN_RECEIVE_TIME2_REQ parse error " + ret);
            } else if (ret.reps instanceof Time2ReqRep) {
                requestServerTime(ret.sn, ret.code);
            }
        } else if (ret.code == 35) {
            // Raw data from the device goes to each transfer listener; notifyDataReceived drops
            // empty payloads.
            if (!ret.reps.success()) {
                L.e(TAG, "dealWithResponse:FUN_SENDER_DATA_TRANSFER parse error " + ret);
            } else if (ret.reps instanceof DataTransferRep) {
                notifyDataReceived(((DataTransferRep) ret.reps).value);
            }
        }
    }

    /**
     * 发送配网结果 ACK 确认（指令 0x22）。
     * <p>
     * 收到配网结果上报后调用，告知设备结果已收到。
     */
    private void sendConfigResultAck() {
        // A one-byte zero payload acknowledges the command-34 result; like sendWifiInfo, it still
        // uses security flag 2.
        byte[] data = new byte[1];
        data[0] = 0;
        X2Request request = new X2Request.Builder()
                .setAckSn(0)
                .setCode(34)
                .setData(data)
                .setSequence(1)
                .setPayload(getSecretKey2(2))
                .setSecurityFlag(2)
                .setCipherConfig(new CompletionCallback() {
                    @Override
                    public void onError(Exception e) {
                        L.e(TAG, "onError: " + e.getMessage());
                    }

                    @Override
                    public void onSuccess() {
                        L.d(TAG, "onCommandSuccess() called");
                    }
                })
                .build();
        sendX2Request(request);
    }

    // ==================== 服务器配网状态轮询 ====================

    /**
     * 进入等待上线阶段。
     * <p>
     * 状态设为 {@code STATE_WAITING_ONLINE}，延迟后调用
     * {@link #queryDeviceOnline()} 查询服务端确认结果。
     */
    private void scheduleStatusCheck() {
        // Any queued 403 is removed first so only one poll chain runs, since both the send
        // callback and the command-33 reply call this method.
        configStatus = STATE_WAITING_ONLINE;
        handler.removeMessages(403);
        handler.sendEmptyMessageDelayed(
                403, STATUS_CHECK_DELAY_MS);
    }

    /**
     * 通过服务器查询设备是否已上线。
     * <p>
     * token 长度不少于 10 时使用 {@code token.substring(2, 10)} 查询：
     * <ul>
     *   <li>设备已上线：更新设备信息</li>
     *   <li>设备未上线或无结果：间隔 {@code POLL_DELAY_MS} 后继续轮询</li>
     *   <li>token 过期：配网失败</li>
     * </ul>
     */
    private void queryDeviceOnline() {
        // Tokens of ten or more characters are cut to the characters at index 2 through 9, so
        // abcdefghijkl becomes cdefghij; shorter tokens are sent whole.
        String deviceToken = token;
        if (token.length() >= 10) {
            deviceToken = token.substring(2, 10);
        }
        dataHandler.queryConfigDev(deviceToken,
                new Business.ResultListener<ConfigDevResp>() {
                    @Override
                    public void onSuccess(BusinessResponse businessResponse, ConfigDevResp configDevResp, String s) {
                        // Polling stops here once the attempt is terminal, because removing
                        // handler messages does not cancel a request already in flight.
                        if (isConfigFinished()) {
                            return;
                        }
                        List<GwDevResp> gwDevResps = configDevResp.getSuccessDevices();
                        if (gwDevResps == null) {
                            gwDevResps = new ArrayList<>();
                        }
                        logMessage("onSuccess: devResps size= " + gwDevResps.size());
                        // Only the first successful device is checked. If it is online its id goes
                        // to updateDeviceInfo; an offline device or an empty or null list
                        // schedules the next poll.
                        if (gwDevResps.size() > 0) {
                            if (gwDevResps.get(0).isOnline) {
                                logMessage("onSuccess: isOnline = true");
                                updateDeviceInfo(gwDevResps.get(0).getId());
                            } else {
                                BleWifiStatHelper.INSTANCE.traceBleWifiConfigRecord("online");
                                //未上线，继续轮询
                                handler.sendEmptyMessageDelayed(
                                        403, POLL_DELAY_MS);
                            }
                        } else {
                            handler.sendEmptyMessageDelayed(
                                    403, POLL_DELAY_MS);
                        }
                    }

                    @Override
                    public void onFailure(BusinessResponse businessResponse, ConfigDevResp configDevResp, String s) {
                        if (isConfigFinished()) {
                            return;
                        }
                        BleWifiStatHelper.INSTANCE.traceBleWifiConfigRecord("token_failure");
                        // An EXPIRE error code posts 406 and ends the attempt, and any other
                        // failure keeps polling. Polling has no count limit, so the 100-second
                        // message 111 from disconnect2 is what bounds it.
                        if (TextUtils.equals(businessResponse.getErrorCode(), "EXPIRE")) {
                            handler.sendEmptyMessage(406);
                        } else {
                            handler.sendEmptyMessageDelayed(
                                    403, POLL_DELAY_MS);
                        }
                    }
                });
    }

    /**
     * 更新设备信息。
     * <p>
     * 查询设备详情，取得 devId、名称和 localKey（取前 6 位），
     * 然后绑定设备到家庭，最终回调配网成功；失败时继续轮询。
     *
     * @param devId 设备 devId（从 configDev 响应中获取）
     */
    private void updateDeviceInfo(String devId) {
        // On success, pairBean takes the device's devId, name and shortened local key. The data
        // handler is then pointed at the new devId, the device is bound to the current home, and
        // message 405 finishes with notifyConfigSuccess. A failed query polls again after
        // POLL_DELAY_MS.
        BleWifiStatHelper.INSTANCE.traceBleWifiConfigRecord("update_device");
        ModuleBusiness.INSTANCE.queryDev(devId, new ITuyaDataCallback<DeviceBean>() {
            @Override
            public void onSuccess(DeviceBean deviceBean) {
                if (isConfigFinished()) {
                    return;
                }
                pairBean.devId = (deviceBean.devId);
                pairBean.devName = (deviceBean.name);
                String localKey = deviceBean.localKey;
                // Keys of six or more characters keep their first six; a shorter or null key is
                // stored as it is.
                if (null != localKey && localKey.length() >= 6) {
                    localKey = localKey.substring(0, 6);
                }
                pairBean.loginKey = localKey;
                dataHandler.setDevId(pairBean.devId);
                HomeDeviceBinder.bindDevice(TuyaBleManager.INSTANCE.getHomeId(), pairBean.devId);
                handler.sendEmptyMessage(405);
            }

            @Override
            public void onError(String code, String error) {
                if (isConfigFinished()) {
                    return;
                }
                BleWifiStatHelper.INSTANCE.traceBleWifiConfigRecord("update_device_failure");
                handler.sendEmptyMessageDelayed(
                        403, POLL_DELAY_MS);
            }
        });
    }

    // ==================== 设备状态查询 ====================

    private void sendDeviceStatusQuery() {
        // Command 3 with no data asks the device for its status after a direct connect. It uses
        // security flag 5 and getSecretKey5, as every request sent after setup does.
        X2Request request = new X2Request.Builder()
                .setAckSn(0)
                .setCode(3)
                .setData(new byte[0])
                .setSequence(0)
                .setPayload(getSecretKey5())
                .setSecurityFlag(5)
                .setCipherConfig(new CompletionCallback() {
                    @Override
                    public void onError(Exception e) {
                        L.e(TAG, "onError: " + e.getMessage());
                    }

                    @Override
                    public void onSuccess() {
                        L.d(TAG, "onCommandSuccess() called");
                    }
                })
                .build();
        sendX2Request(request);
    }

    /**
     * Acknowledges a report the device started. The ack reuses the command code and the received
     * sn, with one data byte of 0 for success and 1 for failure.
     */
    private void sendResponseAck(int cmd, int sn, boolean success) {
        byte[] data = new byte[1];
        data[0] = success ? (byte) 0 : (byte) 1;
        X2Request request = new X2Request.Builder()
                .setAckSn(sn)
                .setCode(cmd)
                .setData(data)
                .setSequence(1)
                .setPayload(getSecretKey5())
                .setSecurityFlag(5)
                .setCipherConfig(new CompletionCallback() {
                    @Override
                    public void onError(Exception e) {
                        L.e(TAG, "onError: " + e.getMessage());
                    }

                    @Override
                    public void onSuccess() {
                        L.d(TAG, "onCommandSuccess() called");
                    }
                })
                .build();
        sendX2Request(request);
    }

    // ==================== 服务端时间 ====================

    private void requestServerTime(int sn, int cmd) {
        // The server time is multiplied by 1000 before use, so it is taken as seconds and passed
        // on in milliseconds. Failures are only logged, so the device gets no answer to its time
        // request.
        dataHandler.queryServerTime(new Business.ResultListener<Long>() {
            @Override
            public void onSuccess(BusinessResponse businessResponse, Long aLong, String s) {
                L.d(TAG, "onSuccess() called with: businessResponse = [" + businessResponse + "], aLong = [" + aLong + "], s = [" + s + "]");
                logMessage("update Time = " + aLong);
                if (cmd == 32785) {
                    sendTimeStringCommand(aLong * 1000, sn);
                } else if (cmd == 32786) {
                    sendDateTimeCommand(aLong * 1000, sn);
                }
            }

            @Override
            public void onFailure(BusinessResponse businessResponse, Long aLong, String s) {
                L.e(TAG, "getTime onFailure code = " + businessResponse.getErrorCode()
                        + ", msg = " + businessResponse.getErrorMsg());
                logMessage("getTime onFailure code = " + businessResponse.getErrorCode()
                        + ", msg = " + businessResponse.getErrorMsg());
            }
        });
    }

    /**
     * Sends the time as a decimal string left-padded with zeros to 13 digits, followed by the
     * time-zone offset in hours as converted by ByteUtils3.toShortBytes. For example 999999999999
     * becomes 0999999999999; a value already 13 or more digits long is sent unchanged.
     */
    private void sendTimeStringCommand(long timestamp, int sn) {
        String timeSrc = String.valueOf(timestamp);
        StringBuilder builder = new StringBuilder(timeSrc);
        for (int i = timeSrc.length(); i < 13; i++) {
            builder.insert(0, "0");
        }
        byte[] timeBytes = ByteUtils.encodeUtf8(builder.toString());
        byte[] zone = ByteUtils3.toShortBytes(TimeZoneUtils.getTimeZoneOffsetHours());
        logMessage("update Time = " + builder.toString() + ",zone=  " + TimeZoneUtils.getTimeZoneOffsetHours());
        byte[] dataBytes = ByteUtils2.concatBytes(timeBytes, zone);
        X2Request request = new X2Request.Builder()
                .setAckSn(sn)
                .setCode(32785)
                .setData(dataBytes)
                .setSequence(dataBytes.length)
                .setPayload(getSecretKey5())
                .setSecurityFlag(5)
                .setCipherConfig(new CompletionCallback() {
                    @Override
                    public void onError(Exception e) {
                        L.e(TAG, "onError: " + e.getMessage());
                    }

                    @Override
                    public void onSuccess() {
                        L.d(TAG, "onCommandSuccess() called");
                    }
                })
                .build();
        sendX2Request(request);
    }

    /**
     * Sends seven bytes of date and time fields followed by the zone offset. The calendar works in
     * the default zone, and subtracting that zone's offset makes its fields read as UTC: with a +8
     * hour offset, a UTC time of 10:00 shows locally as 18:00 and is read back as 10:00.
     */
    private void sendDateTimeCommand(long timestamp, int sn) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timestamp);
        int offSet = TimeZone.getDefault().getOffset(timestamp);
        calendar.add(Calendar.MILLISECOND, -(offSet));
        // The year is sent as an offset from 2000 and the zero-based Calendar month is raised by
        // one. DAY_OF_WEEK minus one makes Sunday 0 and Saturday 6, and each value is then cast to
        // a byte.
        int year = calendar.get(Calendar.YEAR) - 2000;
        int month = 1 + (calendar.get(Calendar.MONTH));
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);
        int second = calendar.get(Calendar.SECOND);
        int week = calendar.get(Calendar.DAY_OF_WEEK) - 1;
        logMessage("update2 Time  year = " + year
                + ",month = " + month + ",day = " + day
                + ",hour = " + hour + ",min = " + minute
                + ",sec = " + second + ",week= " + week
                + ", zone = " + TimeZoneUtils.getTimeZoneOffsetHours());
        byte[] timeByte = new byte[7];
        timeByte[0] = (byte) year;
        timeByte[1] = (byte) month;
        timeByte[2] = (byte) day;
        timeByte[3] = (byte) hour;
        timeByte[4] = (byte) minute;
        timeByte[5] = (byte) second;
        timeByte[6] = (byte) week;
        byte[] dataBytes = ByteUtils2.concatBytes(timeByte,
                ByteUtils3.toShortBytes(TimeZoneUtils.getTimeZoneOffsetHours()));
        X2Request request = new X2Request.Builder()
                .setAckSn(sn)
                .setCode(32786)
                .setData(dataBytes)
                .setSequence(dataBytes.length)
                .setPayload(getSecretKey5())
                .setSecurityFlag(5)
                .setCipherConfig(new CompletionCallback() {
                    @Override
                    public void onError(Exception e) {
                        L.e(TAG, "onError: " + e.getMessage());
                    }

                    @Override
                    public void onSuccess() {
                        L.d(TAG, "onCommandSuccess() called");
                    }
                })
                .build();
        sendX2Request(request);
    }

    // ==================== DP 上报 ====================

    private void reportDpData(String value) {
        // Empty values and an empty JSON object are not posted as data-point updates.
        if (!TextUtils.isEmpty(value) && !TextUtils.equals(value, "{}")) {
            DeviceEventPublisher.postDpsUpdate(pairBean.devId, value);
        }
    }

    // ==================== Handler 回调 ====================

    @Override
    public boolean handleMessage(Message msg) {
        // Handler messages carry each step. 407 sends Wi-Fi details, 401 and 403 drive polling,
        // 405 finishes with success and 300 posts data points, while the error codes and timeout
        // 111 end the attempt through handleErrorCode. Every message handled here returns false,
        // and any other code goes to the base class.
        logMessage("handleMessage: msg.what = " + msg.what
                + ", codeMsg = " + ErrorCode.getErrorName(msg.what));
        switch (msg.what) {
            case 407:
                // 蓝牙连接已建立，发送 WiFi 配网信息
                configStatus = STATE_SENDING_CONFIG;
                sendWifiInfo();
                break;

            case 401:
                // 转入状态轮询
                scheduleStatusCheck();
                break;

            case 403:
                // 通过服务器查询设备是否已上线
                queryDeviceOnline();
                break;

            case 405:
                notifyConfigSuccess();
                break;

            case 300:
                // The message object must be a Result, since it is cast without a check; its
                // payload is turned into a string for reportDpData.
                reportDpData(String.valueOf(((Result) msg.obj).getObj()));
                break;

            case 112:
            case 400:
            case 402:
            case 406:
            case 409:
            case 410:
            case 411:
            case 412:
            case 413:
            case 414:
                handleErrorCode(msg.what);
                break;

            case 111:
                // 配网超时
                handleErrorCode(msg.what);
                break;

            default:
                return super.handleMessage(msg);
        }
        return false;
    }

    // ==================== 父类方法实现 ====================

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
     * 开始连接设备并配网；已在连接中或等待上线时忽略。
     */
    @Override
    public void disconnect2() {
        // Starts an attempt unless one is already connecting or waiting for the device to go
        // online. Before starting, all queued messages are dropped and timeout message 111 is
        // posted for 100 seconds; handleErrorCode turns it into a failure unless a terminal step
        // cancels it first.
        logMessage("connectDevice() called " + this + ",address = " + pairBean.address);
        if (configStatus == STATE_CONNECTING2 || configStatus == STATE_WAITING_ONLINE) {
            L.w(TAG, "connectOrRegisterDevice: already in connecting mConfigStatus = "
                    + configStatus);
        } else {
            handler.removeCallbacksAndMessages(null);
            handler.sendEmptyMessageDelayed(111, CONNECT_TIMEOUT_MS);
            startConnect();
        }
    }

    /**
     * BLE 连接断开时的处理。
     * <p>
     * 非无网模式直接通知断开；无网模式在等待上线且尚未收到配网结果时重新连接设备。
     */
    @Override
    public void onDisconnected() {
        // In no-config mode, a drop while waiting online and before any result arrives starts a
        // reconnect, and the new link is dropped at once if the state has moved on by then. Drops
        // at other times, or after a result arrived, are ignored, and a failed reconnect is only
        // logged.
        logMessage("disconnectAfterConnected() called mConfigStatus = " + configStatus);
        if (!pairBean.isNoConfig()) {
            notifyDisconnect4();
        } else {
            if (configStatus == STATE_WAITING_ONLINE && !configResultReceived) {
                    connectDevice3(new ConnectCallback() {
                        @Override
                        public void onConnectSuccess() {
                            L.d(TAG, "onConnectSuccess:  mConfigStatus =  " + configStatus);
                            // 已不在等待上线状态时断开连接
                            if (configStatus != STATE_WAITING_ONLINE)
                                BluetoothClientHolder.getInstance().getBluetoothClient().disconnect(pairBean.address);
                        }

                        @Override
                        public void onConnectFailed(String code, String msg) {
                            L.d(TAG, "onConnectFail() called with: msg = [" + msg + "]");
                        }
                    });
            }
        }
    }

    /**
     * 检查 BLE 连接是否活跃。
     */
    @Override
    public boolean isConnected() {
        // A success state is downgraded to failed as soon as the link is found down, so later
        // calls also return false until a new attempt succeeds.
        if (configStatus == STATE_CONFIG_SUCCESS && !isConnected2())
            configStatus = STATE_CONFIG_FAILED;
        return configStatus == STATE_CONFIG_SUCCESS;
    }

    @Override
    public boolean isOnline() {
        // True only while connecting or waiting for the device to go online; the success state
        // returns false here.
        return configStatus == STATE_CONNECTING2 || configStatus == STATE_WAITING_ONLINE;
    }

    @Override
    public long getLastActiveTime() {
        return lastActiveTime;
    }

    @Override
    public String getDevName() {
        return pairBean.devName;
    }

    @Override
    public void reconnect() {
        // reconnect and release both report a failure to listeners after the base class work, with
        // codes 113 and 1 mapped by ErrorCode. This also cancels every queued handler message.
        super.reconnect();
        notifyConfigError2(
                ErrorCode.toDeviceCode(113),
                ErrorCode.getErrorDescription(113));
    }

    @Override
    public void release() {
        super.release();
        notifyConfigError2(
                ErrorCode.toDeviceCode(1),
                ErrorCode.getErrorDescription(1));
    }

    @Override
    public void close() {
    }

    @Override
    public void destroy() {
    }

    /**
     * 发送指定的 dps 到蓝牙设备。
     */
    @Override
    public void sendCommand(String devId, String dps, IResultCallback iControlCallback) {
        // Data points are encoded for type 2. If any list is null or no ids come back, the
        // callback gets an error and nothing is sent. The callback is used without a null check,
        // so callers must pass one.
        L.d(TAG, "sendDps() called with: devId = [" + devId + "], dps = [" + dps + "], iControlCallback = [" + iControlCallback + "]");
        logMessage("[publish] dps = " + dps);
        DpPackageEncoder.DpEncodeResult result = DpPackageEncoder.encodeDpsWithType(2, devId, dps);
        List<Integer> dpIdList = result.dpIds;
        List<Integer> dpTypeList = result.dpTypes;
        List<Object> dpValueList = result.dpValues;
        if (dpIdList == null || dpTypeList == null || dpValueList == null || dpIdList.size() == 0) {
            L.e(TAG, "sendDps dpIdList is empty");
            logMessage("[publish]no dps or dps is invalid");
            iControlCallback.onError("error", "no dps or dps is invalid");
            return;
        }
        // PacketCodec packs the id, type and value lists into one payload, and its length becomes
        // the sequence field.
        byte[] data = PacketCodec.buildPackets(dpIdList, dpTypeList, dpValueList);
        X2Request request = new X2Request.Builder()
                .setAckSn(0)
                .setCode(2)
                .setData(data)
                .setSequence(data.length)
                .setPayload(getSecretKey5())
                .setSecurityFlag(5)
                .setCipherConfig(new CompletionCallback() {
                    @Override
                    public void onError(Exception e) {
                        L.e(TAG, "onError: " + e.getMessage());
                        logMessage("[publish] error " + e.getMessage());
                        iControlCallback.onError("error", e.getMessage());
                    }

                    @Override
                    public void onSuccess() {
                        L.d(TAG, "onCommandSuccess() called");
                        logMessage("[publish] onCommandSuccess ");
                        iControlCallback.onSuccess();
                    }
                })
                .build();
        sendX2Request(request);
        // lastActiveTime is updated once the request is handed to sendX2Request, before the device
        // confirms it.
        lastActiveTime = System.currentTimeMillis();
    }

    @Override
    public void addTransferListener(OnBleDataTransferListener listener) {
        // Null and already present listeners are ignored, so each listener receives each payload
        // once.
        if (listener != null && !dataTransferListeners.contains(listener)) {
            dataTransferListeners.add(listener);
        }
    }

    @Override
    public void removeTransferListener(OnBleDataTransferListener listener) {
        if (listener != null) {
            dataTransferListeners.remove(listener);
        }
    }

    @Override
    public void sendRawData(byte[] data, IResultCallback iControlCallback) {
        // Null or empty data fails at once with "data is empty"; the callback may be null on every
        // path.
        if (data != null && data.length != 0) {
            {
                X2Request request = new X2Request.Builder()
                        .setAckSn(0)
                        .setCode(35)
                        .setData(data)
                        .setSequence(data.length)
                        .setPayload(getSecretKey5())
                        .setSecurityFlag(5)
                        .setCipherConfig(new CompletionCallback() {
                            @Override
                            public void onError(Exception e) {
                                L.e(TAG, "onError: " + e.getMessage());
                                if (iControlCallback != null) {
                                    iControlCallback.onError("error", e.getMessage());
                                }
                            }

                            @Override
                            public void onSuccess() {
                                L.d(TAG, "onCommandSuccess() called");
                                if (iControlCallback != null) {
                                    iControlCallback.onSuccess();
                                }
                            }
                        })
                        .build();
                sendX2Request(request);
            }
        } else if (iControlCallback != null) {
            iControlCallback.onError("error", "data is empty");
        }
    }

    @Override
    public void addDataChannelListener(DataChannelListener listener) {
        // Data channels are refused at once with code -1; the listener must not be null.
        listener.onFail(-1, "not support");
    }

    @Override
    public void unbind(IResultCallback iControlCallback) {
        // Command 5 with empty data. The caller hears back through WifiV2ConnectCallback, while
        // the device's reply is handled in onRetReceived.
        X2Request request = new X2Request.Builder()
                .setAckSn(0)
                .setCode(5)
                .setData(new byte[0])
                .setSequence(0)
                .setPayload(getSecretKey5())
                .setSecurityFlag(5)
                .setCipherConfig(new WifiV2ConnectCallback(this, iControlCallback))
                .build();
        sendX2Request(request);
    }

    @Override
    public void resetFactory(IResultCallback iControlCallback) {
        L.d(TAG, "resetFactory() called with: iControlCallback = [" + iControlCallback + "]");
        {
            // Command 6 with empty data. The caller hears back through WifiV2ActivateCallback, and
            // the device's reply ends the attempt the same way an unbind reply does.
            X2Request request = new X2Request.Builder()
                    .setAckSn(0)
                    .setCode(6)
                    .setData(new byte[0])
                    .setSequence(0)
                    .setPayload(getSecretKey5())
                    .setSecurityFlag(5)
                    .setCipherConfig(new WifiV2ActivateCallback(this, iControlCallback))
                    .build();
            sendX2Request(request);
        }
    }

    @Override
    public void sendController(ControllerBean controllerBean) {
        // WiFi 模式下不发送 Controller 命令
    }

    @Override
    public BLEDpResponseBean getLastDpResponse() {
        // Returns whatever data-point response the cache currently holds pending.
        return dpReportHandler.getPendingResponse();
    }

    @Override
    public int startRssiQuery(BleRssiListener listener) {
        // The RSSI read completes asynchronously, and the listener gets success only for result
        // code 0. The method itself always returns 0.
        BluetoothClientHolder.getInstance().getBluetoothClient().readRssi(pairBean.address, new BleReadRssiResponse() {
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
    public void startUpgrade(String token, int apiVersion, String protocolVer, OnBleUpgradeListener listener) {
        // Upgrades are refused at once with code -1; the listener must not be null.
        listener.onFail("-1", "not support");
    }

    public void notifyDataReceived(byte[] data) {
        // Null or empty payloads are dropped. Listeners are called on a copy, so changes to the
        // list during delivery do not affect this round.
        if (data == null || data.length == 0) {
            return;
        }
        synchronized (dataTransferListeners) {
            List<OnBleDataTransferListener> listeners = new ArrayList<>(dataTransferListeners);
            for (OnBleDataTransferListener listener : listeners) {
                listener.onReceive(data);
            }
        }
    }

    @Override
    public void disconnectAll() {
    }

    @Override
    public void stopActivator() {
    }

    @Override
    public void resetDevice() {
        // Only posts message 207. handleMessage has no case for it here, so it goes to the base
        // class.
        handler.sendEmptyMessage(207);
    }

    @Override
    public void unbindDevice() {
    }

    @Override
    public void addStateListener(DeviceCallback listener) {
    }

    @Override
    public void removeStateListener(DeviceCallback listener) {
        if (listener != null && !configListeners.contains(listener)) {
            configListeners.add(listener);
        }
    }

    /**
     * 配置连接参数；pairMode 与 isMesh 不使用，其余参数交给父类。
     */
    @Override
    public void configureChannel(boolean pairMode, boolean isMesh, String address, int connectType, String deviceId,
                                 String loginKey, String uuid, String nextTransferType, String meshId,
                                 boolean isProductKey, boolean isOta, Map<String, Object> params) {
        super.configureChannel(address, connectType, deviceId, loginKey, uuid, nextTransferType, meshId, isProductKey, isOta, params);
    }
}
