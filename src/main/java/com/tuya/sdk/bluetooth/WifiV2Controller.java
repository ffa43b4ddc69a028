/*
 * Drives a BLE device either through Wi-Fi provisioning or through a plain BLE session, and then
 * serves the device's data-point, time and transfer frames. disconnect2 arms a 100-second timeout
 * and calls startConfig, which connects. In provisioning mode it then sends the network
 * credentials and token, polls the cloud by token until the device is listed online, fetches the
 * device record and reports success. Steps post numbered messages to mHandler so that
 * handleMessage runs them one at a time and routes the listed failure codes to handleError.
 * configStatus is the shared state, and async callbacks check isConfigFinished so that late
 * replies cannot restart a finished session.
 */
package com.tuya.sdk.bluetooth;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.tuya.sdk.ble.core.analysis.BleWifiStatHelper;
import com.tuya.sdk.ble.core.bean.BLEDpResponseBean;
import com.tuya.sdk.ble.core.business.ModuleBusiness;
import com.tuya.sdk.ble.core.controller.bean.ControllerBean;
import com.tuya.sdk.ble.core.open.TuyaBleManager;
import com.tuya.sdk.ble.core.bean.RequestPackage;
import com.tuya.sdk.ble.core.packet.bean.DataTransferRep;
import com.tuya.sdk.ble.core.packet.bean.DeviceNetStatusRep;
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
import com.tuya.sdk.blelib.utils.StringUtils;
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
 * Extends BaseConnect for the link, frame sending and handler; handleMessage takes the codes this
 * class knows and passes the others back to BaseConnect.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class WifiV2Controller extends BaseConnect implements Handler.Callback, BleDevice {
    public static final String LOG_TAG = "tyble_WifiV2Controller";
    /**
     * Overall deadline for one attempt: disconnect2 posts message 111 with this delay, and
     * handleMessage turns 111 into a failure.
     */
    public static final long CONFIG_TIMEOUT_MS = 100 * 1000;
    /**
     * Values of configStatus. isPaired treats READY, PAIRING and WAIT_ONLINE as in progress, and
     * isConfigFinished treats CONFIG_SUCCESS and CONFIG_FAILED as terminal.
     */
    public static final int STATUS_IDLE = 0x0A;
    public static final int STATUS_READY = 0x0B;
    public static final int STATUS_CONFIG_SUCCESS = 0x0C;
    public static final int STATUS_CONFIG_FAILED = 0x0D;
    public static final int STATUS_WAIT_ONLINE = 0x0E;
    public static final int STATUS_CONFIGURING = 0x0F;
    public static final int STATUS_PAIRING = 0x10;
    /**
     * Delay before the first cloud poll after the credentials have been sent or accepted.
     */
    public static final long STATE_WAIT_DELAY_MS = 4 * 1000;
    /**
     * Pause between repeated cloud polls, also used after a failed device lookup.
     */
    public static final long RETRY_DELAY_MS = 2 * 1000;
    /**
     * Receivers of success, error and disconnect events; each notify method iterates over a
     * snapshot, so the list may change during a callback.
     */
    public final List<ConfigListener> configListeners = new CopyOnWriteArrayList<>();
    /**
     * Receivers of raw payloads from transfer frames (code 35), filled by addDataTransferListener.
     */
    public final List<OnBleDataTransferListener> dataTransferListeners = new CopyOnWriteArrayList<>();
    /**
     * Provisioning values copied from the pairing parameters in startConfig; sendWifiInfo
     * serialises them, and checkDeviceOnline polls with token.
     */
    public String token = "";
    public String password = "";
    public String ssid = "";
    public String mac = "";
    /**
     * Current step of the session, written by the config and notify methods and read by
     * isConnected, isPaired and the guards in async callbacks.
     */
    public int configStatus = STATUS_IDLE;
    /**
     * Holds reported data points; it is bound to the device address and id when configuration
     * succeeds.
     */
    public DpsCache dpReporter;
    /**
     * Set once the device sends its configuration result frame (code 34); onDisconnected
     * reconnects only while this is still false.
     */
    public boolean configResultReceived = false;
    /**
     * True only while a provisioning attempt is open, so the statistics record is closed once, by
     * whichever notify method runs first.
     */
    public boolean configInProgress = false;
    /**
     * Start of the provisioning attempt in milliseconds, used to report the duration in whole
     * seconds.
     */
    public long configStartTime = 0L;
    /**
     * Last cloud error code from a failed token poll; it is cleared at the start of each poll and
     * attached to the failure record when not blank.
     */
    public String errorCode = null;
    /**
     * Network status from the latest status frame (code 30); it is -1 until one arrives in the
     * current attempt and is returned by getRetryCount.
     */
    public int netStatus = -1;

    public WifiV2Controller() {
        dpReporter = new DpsCache(mHandler);
    }

    /**
     * Reports the outcome of an unbind or reset reply for the current device id.
     */
    private void reportUnbindResult(boolean reuslt, String msg) {
        MeshLogReporter.reportDeleteResult(mPairBean.devId, reuslt, msg);
    }

    /**
     * Resets state and connects. Without isNoConfig the device counts as already set up: status
     * becomes READY, and a successful connection reports success at once and asks the device for
     * its status. In provisioning mode the token is mandatory; an absent token posts 400, which
     * handleError turns into a failure before any connection is tried.
     */
    private void startConfig() {
        clearCallbacks();
        configInProgress = false;
        if (mPairBean.isNoConfig()) {
            configStatus = STATUS_PAIRING;
            configInProgress = true;
            String _ssid = "";
            String _password = "";
            String _token = "";
            String _mac = "";
            Map<?, ?> params = mPairBean.params;
            if (params != null) {
                _ssid = (String) params.get("ssid");
                _password = (String) params.get("password");
                _token = (String) params.get("token");
                _mac = (String) params.get("mac");
            }
            // Only the token is checked; the other values are stored as read, and sendWifiInfo
            // leaves mac out when it is empty.
            boolean isTokenAvailable = !TextUtils.isEmpty(_token);
            if (!isTokenAvailable) {
                mHandler.sendEmptyMessage(400);
                return;
            }
            // A missing password becomes an empty string so the pwd entry always carries a string.
            _password = _password == null ? "" : _password;

            token = _token;
            ssid = _ssid;
            password = _password;
            mac = _mac;
            configStartTime = System.currentTimeMillis();
            BleWifiStatHelper.INSTANCE.startBleWifiConfigRecord(_token, true);
            BleWifiStatHelper.INSTANCE.traceBleWifiConfigRecord("token");
            BleWifiStatHelper.INSTANCE.onConfigStatEventStart(token, true);
        } else {
            configStatus = STATUS_READY;
        }
        // Cleared for every attempt so that values from an earlier session do not affect
        // onDisconnected or getRetryCount.
        netStatus = -1;
        configResultReceived = false;
        connectDevice3(new ConnectCallback() {

            @Override
            public void onConnectSuccess() {
                L.d(LOG_TAG, "onConnectSuccess() called");
                // Provisioning continues through message 407, which sets CONFIGURING and sends the
                // credentials from handleMessage.
                if (mPairBean.isNoConfig()) {
                    mHandler.sendEmptyMessage(407);
                } else {
                    notifyConfigSuccess();
                    queryDeviceStatus();
                }
            }

            @Override
            public void onConnectFailed(String errcode, String msg) {
                L.d(LOG_TAG, "onConnectFail() called with: msg = [" + msg + "]");
                // The error code must be a decimal string, because it is parsed to an int before
                // the listeners are told.
                notifyConfigError2(Integer.parseInt(errcode), msg);
            }
        });
    }

    /**
     * Ends the attempt as a success. It clears every pending handler message, including the
     * timeout and any queued poll, binds the data-point cache to the device, closes the statistics
     * record if provisioning was running, and passes the device bean to each listener.
     */
    private void notifyConfigSuccess() {
        logMessage("notifyConfigSuccess , listener size = " + configListeners.size());
        lastActiveTime = System.currentTimeMillis();
        mHandler.removeCallbacksAndMessages(null);
        configStatus = STATUS_CONFIG_SUCCESS;
        dpReporter.bindDevice(mPairBean.address, mPairBean.devId);
        if (configInProgress) {
            configInProgress = false;
            BleWifiStatHelper.INSTANCE.endBleWifiConfigRecord(true, "");
            // Elapsed milliseconds are divided by 1000; for example, 37500 ms gives 37 seconds.
            int duration = (int) (System.currentTimeMillis() - configStartTime) / 1000;
            BleWifiStatHelper.INSTANCE.onConfigStatEventSuccess(token, duration, true);
        }
        // Listeners get the bean looked up by devId, which updateDevice has just set in
        // provisioning mode.
        synchronized (configListeners) {
            // foreach a copy of listeners
            List<ConfigListener> listeners = new ArrayList<>(configListeners);
            for (ConfigListener listener : listeners) {
                listener.onConfigSuccess(mPairBean.uuid, ModuleBusiness.INSTANCE.getDeviceBean(mPairBean.devId));
            }
            listeners.clear();
        }
    }

    /**
     * Ends the attempt as a failure with the given code. Removing all handler messages stops the
     * timeout and the cloud polling. The statistics record includes the last cloud errorCode when
     * one was kept. configError from BaseConnect is passed to the listeners and then reset to
     * null, so it does not reach a later failure.
     */
    private void notifyConfigError2(int code, String msg) {
        logMessage("notifyConfigError() called with: code = [" + code + "], disconnect address = " + mPairBean.address);
        mHandler.removeCallbacksAndMessages(null);
        configStatus = STATUS_CONFIG_FAILED;
        if (configInProgress) {
            configInProgress = false;
            if (StringUtils.isNotBlank(errorCode)) {
                BleWifiStatHelper.INSTANCE.endBleWifiConfigRecord(false, ErrorCode.getErrorName(code), errorCode);
            } else {
                BleWifiStatHelper.INSTANCE.endBleWifiConfigRecord(false, ErrorCode.getErrorName(code));
            }
            BleWifiStatHelper.INSTANCE.onConfigStatEventFailure(token, ErrorCode.getErrorName(code), true);
        }
        synchronized (configListeners) {
            // foreach a copy of listeners
            List<ConfigListener> listeners = new ArrayList<>(configListeners);
            for (ConfigListener listener : listeners) {
                listener.onError(mPairBean.devId, mPairBean.uuid, mPairBean.devName, mPairBean.isForce, code, msg, configError);
            }
            listeners.clear();
        }
        configError = null;
    }

    /**
     * Used for plain sessions when the link drops: only the timeout message is removed, the status
     * becomes CONFIG_FAILED, and each listener gets onDisconnect.
     */
    private void notifyDisconnect2() {
        L.d(LOG_TAG, "notifyDisconnect() called size = " + configListeners.size());
        logMessage("notifyDisconnect() called size = " + configListeners.size());
        mHandler.removeMessages(111);
        configStatus = STATUS_CONFIG_FAILED;
        synchronized (configListeners) {
            List<ConfigListener> listeners = new ArrayList<>(configListeners);
            for (ConfigListener listener : listeners) {
                listener.onDisconnect(mPairBean.devId, mPairBean.uuid, mPairBean.devName, false);
            }
            listeners.clear();
        }
    }

    /**
     * Drops the BLE link before reporting, so listeners hear of the failure with the device
     * already disconnected; handleMessage passes the message code itself as the error code.
     */
    private void handleError(int code) {
        L.d(LOG_TAG, "onErrorPrint() called with: code = [" + code + "], disconnect address = " + mPairBean.address);
        BluetoothClientHolder.getInstance().getBluetoothClient().disconnect(mPairBean.address);
        notifyConfigError2(code, ErrorCode.getErrorDescription(code));
    }

    /**
     * send wifi info to device
     * command 0x21
     */
    private void sendWifiInfo() {
        // The credentials go out as one JSON object; mac is added only when present.
        Map<String, String> wi = new HashMap<>();
        wi.put("ssid", ssid);
        wi.put("pwd", password);
        wi.put("token", token);
        if (!TextUtils.isEmpty(mac))
            wi.put("mac", mac);
        String json = JSON.toJSONString(wi);
        // The JSON bytes are followed by a single zero byte, and the payload length counts that
        // byte.
        byte[] data = ByteUtil.combine(ByteCodec.toBytes(json), new byte[]{0});
        // Sent with security flag 2 and getSecretKey(2), unlike the post-pairing frames, which use
        // flag 5. A send success calls waitForOnline, and the device's reply (code 33) posts 401,
        // which calls it again; waitForOnline removes any queued 403 first, so only one poll stays
        // queued.
        sendRequest(new X2Request.X2RequestBuilder()
                .setAckSn(0)
                .setCode(33)
                .setPayloadSeed(data)
                .setPayloadFlag(data.length)
                .setSecretKey(getSecretKey(2))
                .setSecurityFlag(2)
                .setKeyProvider(new CompletionCallback() {
                    @Override
                    public void onError(Exception e) {
                        L.e(LOG_TAG, "onError: " + e.getMessage());
                    }

                    @Override
                    public void onSuccess() {
                        L.d(LOG_TAG, "onCommandSuccess() called");
                        waitForOnline();
                    }
                })
                .build());
    }

    /**
     * send ack to device
     * command 0x22
     */
    private void sendConfigResultAck() {
        // Acknowledges the device's configuration result frame with a single zero byte under the
        // same code, 34.
        byte[] data = new byte[]{0};
        sendRequest(new X2Request.X2RequestBuilder()
                .setAckSn(0)
                .setCode(34)
                .setPayloadSeed(data)
                .setPayloadFlag(data.length)
                .setSecretKey(getSecretKey(2))
                .setSecurityFlag(2)
                .setKeyProvider(new CompletionCallback() {
                    @Override
                    public void onError(Exception e) {
                        L.e(LOG_TAG, "onError: " + e.getMessage());
                    }

                    @Override
                    public void onSuccess() {
                        L.d(LOG_TAG, "onCommandSuccess() called");
                    }
                })
                .build());
    }

    /**
     * Moves to WAIT_ONLINE and schedules the first cloud poll (message 403) after four seconds,
     * replacing any poll already queued.
     */
    private void waitForOnline() {
        configStatus = STATUS_WAIT_ONLINE;
        mHandler.removeMessages(403);
        mHandler.sendEmptyMessageDelayed(403, STATE_WAIT_DELAY_MS);
    }

    /**
     * Polls the cloud with the token. Each outcome either finishes the attempt or posts 403 again
     * after RETRY_DELAY_MS, so polling goes on until the device is found online, the EXPIRE error
     * arrives, or timeout 111 fires.
     */
    private void checkDeviceOnline() {
        errorCode = null;
        String checkToken = token;
        // Tokens of ten or more characters are cut to the characters at indices 2 to 9; a
        // 14-character token, for example, is sent as 8 characters. Shorter tokens are sent whole.
        if (token.length() >= 10) {
            checkToken = token.substring(2, 10);
        }
        mBleBusiness.fetchDevConfigByToken(checkToken, new Business.ResultListener<ConfigDevResp>() {
            @Override
            public void onSuccess(BusinessResponse bizResponse, ConfigDevResp devResp, String apiName) {
                handleSuccess(bizResponse, devResp, apiName);
            }

            @Override
            public void onFailure(BusinessResponse bizResponse, ConfigDevResp devResp, String apiName) {
                // Replies that arrive after the attempt has finished are ignored, so they cannot
                // post new messages.
                if (isConfigFinished()) {
                    return;
                }
                BleWifiStatHelper.INSTANCE.traceBleWifiConfigRecord("token");
                errorCode = bizResponse.getErrorCode();

                // EXPIRE ends the attempt through message 406; every other error retries.
                if (TextUtils.equals(bizResponse.getErrorCode(), "EXPIRE")) {
                    mHandler.sendEmptyMessage(406);
                    return;
                }

                mHandler.sendEmptyMessageDelayed(403, RETRY_DELAY_MS);
            }

            public void handleSuccess(BusinessResponse bizResponse, ConfigDevResp devResp, String apiName) {
                if (isConfigFinished()) {
                    return;
                }
                // Only the first successful device is checked. A null list counts as empty and
                // retries, and an offline device is traced and retried as well.
                ArrayList<GwDevResp> devResps = devResp.getSuccessDevices();
                if (devResps == null) devResps = new ArrayList<>();
                logMessage("onSuccess: devResps size= " + devResps.size());
                if (devResps.size() > 0) {
                    if (devResps.get(0).isOnline) {
                        logMessage("onSuccess: isOnline = true");
                        updateDevice(devResps.get(0).getId());
                    } else {
                        BleWifiStatHelper.INSTANCE.traceBleWifiConfigRecord("online");
                        mHandler.sendEmptyMessageDelayed(403, RETRY_DELAY_MS);
                    }
                } else {
                    mHandler.sendEmptyMessageDelayed(403, RETRY_DELAY_MS);
                }
            }
        });
    }

    /**
     * Loads the full record for the id found by the poll, copies id, name and login key into
     * mPairBean, registers location and the added-device event, then posts 405 so that success is
     * reported from the handler. A failed lookup returns to polling through 403.
     */
    private void updateDevice(String id) {
        BleWifiStatHelper.INSTANCE.traceBleWifiConfigRecord("update_device");
        ModuleBusiness.INSTANCE.queryDev(id, new ITuyaDataCallback<DeviceBean>() {
            @Override
            public void onSuccess(DeviceBean result) {
                if (isConfigFinished()) {
                    return;
                }
                mPairBean.devId = result.devId;
                mPairBean.devName = result.name;

                String localKey = result.localKey;
                // The login key keeps at most its first six characters; a shorter or null key is
                // stored unchanged.
                if (localKey != null && localKey.length() >= 6) {
                    localKey = localKey.substring(0, 6);
                }
                mPairBean.loginKey = localKey;

                mBleBusiness.updateLocation(mPairBean.devId);
                ConfigEventSender.sendDeviceAdded(TuyaBleManager.INSTANCE.getHomeId(), mPairBean.devId);
                mHandler.sendEmptyMessage(405);
            }

            @Override
            public void onError(String errorCode, String errorMsg) {
                if (isConfigFinished()) {
                    return;
                }
                BleWifiStatHelper.INSTANCE.traceBleWifiConfigRecord("update_device_failure");
                mHandler.sendEmptyMessageDelayed(403, RETRY_DELAY_MS);
            }
        });
    }

    /**
     * True in either terminal state; async replies check it before acting.
     */
    private boolean isConfigFinished() {
        return configStatus == STATUS_CONFIG_SUCCESS || configStatus == STATUS_CONFIG_FAILED;
    }

    /**
     * Asks the device for its status with an empty payload (code 3); the reply is only logged in
     * onRetReceived.
     */
    private void queryDeviceStatus() {
        sendRequest(new X2Request.X2RequestBuilder()
                .setAckSn(0)
                .setCode(3)
                .setPayloadSeed(new byte[0])
                .setPayloadFlag(0)
                .setSecretKey(getSecretKey5())
                .setSecurityFlag(5)
                .setKeyProvider(new CompletionCallback() {
                    @Override
                    public void onError(Exception e) {
                        L.e(LOG_TAG, "onError: " + e.getMessage());
                    }

                    @Override
                    public void onSuccess() {
                        L.d(LOG_TAG, "onCommandSuccess() called");
                    }
                })
                .build());
    }

    /**
     * Acknowledges a device frame by echoing its sequence number and code; the one-byte payload is
     * 0 when the frame parsed and 1 when it did not.
     */
    private void sendFlagCommand(int code, int sn, boolean status) {
        byte[] data = new byte[]{0};
        if (!status) data[0] = 1;
        sendRequest(new X2Request.X2RequestBuilder()
                .setAckSn(sn)
                .setCode(code)
                .setPayloadSeed(data)
                .setPayloadFlag(data.length)
                .setSecretKey(getSecretKey5())
                .setSecurityFlag(5)
                .setKeyProvider(new CompletionCallback() {
                    @Override
                    public void onError(Exception e) {
                        L.e(LOG_TAG, "onError: " + e.getMessage());
                    }

                    @Override
                    public void onSuccess() {
                        L.d(LOG_TAG, "onCommandSuccess() called");
                    }
                })
                .build());
    }

    /**
     * Uses the same acknowledgement layout as sendFlagCommand, fixed to the network status code
     * 30.
     */
    private void sendNetStatusCommand(int sn, boolean status) {
        byte[] data = new byte[]{0};
        if (!status) data[0] = 1;
        sendRequest(new X2Request.X2RequestBuilder()
                .setAckSn(sn)
                .setCode(30)
                .setPayloadSeed(data)
                .setPayloadFlag(data.length)
                .setSecretKey(getSecretKey5())
                .setSecurityFlag(5)
                .setKeyProvider(new CompletionCallback() {
                    @Override
                    public void onError(Exception e) {
                        L.e(LOG_TAG, "onError: " + e.getMessage());
                    }

                    @Override
                    public void onSuccess() {
                        L.d(LOG_TAG, "onCommandSuccess() called");
                    }
                })
                .build());
    }

    /**
     * Fetches server time and answers the device's time request with the matching frame. The
     * server value is multiplied by 1000 before sending, so it is treated as seconds. A failed
     * fetch is only logged, and the device gets no answer.
     */
    private void syncTimeFromServer(final int sn, final int command) {
        mBleBusiness.getServerTime(new Business.ResultListener<Long>() {
            @Override
            public void onSuccess(BusinessResponse businessResponse, Long aLong, String s) {
                handleSuccess(businessResponse, aLong, s);
            }

            @Override
            public void onFailure(BusinessResponse bizResponse, Long aLong, String apiName) {
                L.e(LOG_TAG, "getTime onFailure code = " + bizResponse.getErrorCode() + ", msg = " + bizResponse.getErrorMsg());
                logMessage("getTime onFailure code = " + bizResponse.getErrorCode() + ", msg = " + bizResponse.getErrorMsg());
            }

            public void handleSuccess(BusinessResponse bizResponse, Long aLong, String apiName) {
                L.d(LOG_TAG, "onSuccess() called with: businessResponse = [" + bizResponse + "], aLong = [" + aLong + "], s = [" + apiName + "]");
                logMessage("update Time = " + aLong);
                if (command == 32785) {
                    sendTime1(aLong * 1000, sn);
                } else if (command == 32786) {
                    sendTime2(aLong * 1000, sn);
                }
            }
        });
    }

    /**
     * Sends the millisecond timestamp as 13 ASCII digits, left-padded with zeros, followed by the
     * encoded time-zone offset in hours.
     */
    private void sendTime1(long timeStamp, int sn) {
        String time = String.valueOf(timeStamp);
        StringBuilder builder = new StringBuilder(time);
        // For example, the 12-digit value 999999999999 becomes 0999999999999; values of 13 or more
        // digits are left as they are.
        if (time.length() < 13) {
            int f = time.length();
            for (int i = f; i < 13; i++) {
                builder.insert(0, "0");
            }
        }
        byte[] timeBytes = AsciiCodec.encode(builder.toString());
        byte[] zoneBytes = ByteCodec.encode(TimeZoneUtils.getTimeZoneOffsetHours());
        logMessage("update Time = " + builder.toString() + ",zone=  " + TimeZoneUtils.getTimeZoneOffsetHours());

        byte[] data = ByteUtil.combine(timeBytes, zoneBytes);
        sendRequest(new X2Request.X2RequestBuilder()
                .setAckSn(sn)
                .setCode(32785)
                .setPayloadSeed(data)
                .setPayloadFlag(data.length)
                .setSecretKey(getSecretKey5())
                .setSecurityFlag(5)
                .setKeyProvider(new CompletionCallback() {
                    @Override
                    public void onError(Exception e) {
                        L.e(LOG_TAG, "onError: " + e.getMessage());
                    }

                    @Override
                    public void onSuccess() {
                        L.d(LOG_TAG, "onCommandSuccess() called");
                    }
                })
                .build());
    }

    /**
     * Sends seven bytes: year minus 2000, month 1-12, day, hour, minute, second and weekday 0-6
     * with Sunday as 0. These are followed by the zone offset in hours.
     */
    private void sendTime2(long timeStamp, int sn) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timeStamp);
        int zoneOffset = TimeZone.getDefault().getOffset(timeStamp);
        // The default zone's offset is subtracted so that the Calendar fields, which read in local
        // time, show UTC; with an offset of +2 hours, a local reading of 14:00 becomes 12:00.
        calendar.add(Calendar.MILLISECOND, -zoneOffset);
        // Each field is later cast to one byte, so the year is sent as its distance from 2000.
        int year = calendar.get(Calendar.YEAR) - 2000;
        int month = calendar.get(Calendar.MONTH) + 1;
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);
        int second = calendar.get(Calendar.SECOND);
        int week = calendar.get(Calendar.DAY_OF_WEEK) - 1;
        logMessage("update2 Time  year = " + year + ",month = " + month + ",day = " + day + ",hour " +
                "= " + hour + ",min = " + minute + ",sec = " + second + ",week= " + week + "" +
                ", zone = " + TimeZoneUtils.getTimeZoneOffsetHours());

        byte[] time = new byte[7];
        time[0] = (byte) year;
        time[1] = (byte) month;
        time[2] = (byte) day;
        time[3] = (byte) hour;
        time[4] = (byte) minute;
        time[5] = (byte) second;
        time[6] = (byte) week;
        byte[] data = ByteUtil.combine(time, ByteCodec.encode(TimeZoneUtils.getTimeZoneOffsetHours()));
        sendRequest(new X2Request.X2RequestBuilder()
                .setAckSn(sn)
                .setCode(32786)
                .setPayloadSeed(data)
                .setPayloadFlag(data.length)
                .setSecretKey(getSecretKey5())
                .setSecurityFlag(5)
                .setKeyProvider(new CompletionCallback() {
                    @Override
                    public void onError(Exception e) {
                        L.e(LOG_TAG, "onError: " + e.getMessage());
                    }

                    @Override
                    public void onSuccess() {
                        L.d(LOG_TAG, "onCommandSuccess() called");
                    }
                })
                .build());
    }

    /**
     * Skips empty payloads and an empty JSON object so that no blank update is posted.
     */
    private void reportDpsJson(String dps) {
        if (!TextUtils.isEmpty(dps) && !TextUtils.equals(dps, "{}")) {
            DeviceEventPublisher.postDpsUpdate(mPairBean.devId, dps);
        }
    }

    @Override
    public void onRetReceived(Ret ret) {
        L.w(LOG_TAG, "handlerBusinessRet: parse = " + ret);
        if (ret.code == 33) {
            if (!ret.reps.success()) {
                L.e(LOG_TAG, "dealWithResponse:FUN_SENDER_WIFI_INFO parse error " + ret);
                mHandler.sendEmptyMessage(402);
            } else if (ret.reps instanceof SendWiFiInfoRep) {
                boolean sendStatus = ((SendWiFiInfoRep) ret.reps).status;
                L.d(LOG_TAG, "dealWithResponse:FUN_SENDER_WIFI_INFO, sendStatus = " + sendStatus);
                if (sendStatus)
                    mHandler.sendEmptyMessage(401);
                else
                    mHandler.sendEmptyMessage(402);
            }
        } else if (ret.code == 34) {
            // Recorded before the parse check, so even an unreadable result frame stops
            // onDisconnected from reconnecting.
            configResultReceived = true;
            if (!ret.reps.success()) {
                L.e(LOG_TAG, "dealWithResponse:FUN_RECEIVE_CONFIG_RESULT parse error " + ret);
            } else if (ret.reps instanceof WiFiConfigResultRep) {
                int configType = ((WiFiConfigResultRep) ret.reps).type;

                logMessage("dealWithResponse: FUN_RECEIVE_CONFIG_RESULT type = " + configType);
                // The acknowledgement goes out before the type is acted on. Types 1 to 6 all
                // become failure messages; any other type posts nothing, which leaves the outcome
                // to polling or the timeout.
                sendConfigResultAck();

                if (configType == 1) {
                    mHandler.sendEmptyMessage(409);
                } else if (configType == 2) {
                    mHandler.sendEmptyMessage(410);
                } else if (configType == 3) {
                    mHandler.sendEmptyMessage(411);
                } else if (configType == 4) {
                    mHandler.sendEmptyMessage(412);
                } else if (configType == 5) {
                    mHandler.sendEmptyMessage(413);
                } else if (configType == 6) {
                    mHandler.sendEmptyMessage(414);
                }
            }
        } else if (ret.code == 5) {
            if (!ret.reps.success()) {
                L.e(LOG_TAG, "dealWithResponse:FUN_SENDER_UNBIND parse error " + ret);
            } else if (ret.reps instanceof UnbindRep) {
                boolean unbindRet = ((UnbindRep) ret.reps).status;
                L.d(LOG_TAG, "dealWithResponse:FUN_SENDER_UNBIND, unbindRet = " + unbindRet);
                // Message 112 ends the session through handleError whatever the reply status; the
                // status only changes what is reported.
                mHandler.sendEmptyMessage(112);
                if (unbindRet) {
                    reportUnbindResult(true, "");
                } else {
                    reportUnbindResult(false, "unbindRet = " + unbindRet);
                }
            }
        } else if (ret.code == 6) {
            if (!ret.reps.success()) {
                L.e(LOG_TAG, "dealWithResponse:FUN_SENDER_DEVICE_RESET parse error " + ret);
            } else if (ret.reps instanceof ResetRep) {
                boolean resetRet = ((ResetRep) ret.reps).status;
                L.d(LOG_TAG, "dealWithResponse:FUN_SENDER_DEVICE_RESET, resetRet = " + resetRet);
                mHandler.sendEmptyMessage(112);
                if (resetRet) {
                    reportUnbindResult(true, "");
                } else {
                    reportUnbindResult(false, "resetRet = " + resetRet);
                }
            }
        } else if (ret.code == 2) {
            if (!ret.reps.success()) {
                L.e(LOG_TAG, "dealWithResponse:FUN_SENDER_DPS parse error " + ret);
            } else if (ret.reps instanceof DpsSendRep) {
                boolean sendDpRet = ((DpsSendRep) ret.reps).status;
                L.d(LOG_TAG, "dealWithResponse:FUN_SENDER_DPS, sendDpsRet = " + sendDpRet);
            }
        } else if (ret.code == 3) {
            if (!ret.reps.success()) {
                L.e(LOG_TAG, "dealWithResponse:FUN_SENDER_DEVICE_STATUS parse error " + ret);
            } else if (ret.reps instanceof DeviceStatusSendRep) {
                boolean statusQueryRet = ((DeviceStatusSendRep) ret.reps).status;
                L.d(LOG_TAG, "dealWithResponse:FUN_SENDER_DEVICE_STATUS, statusQueryRet = " + statusQueryRet);
            }
        } else if (ret.code == 32769) {
            if (!ret.reps.success()) {
                L.e(LOG_TAG, "dealWithResponse:FUN_RECEIVE_DP parse error " + ret);
                // A report that fails to parse is still acknowledged, with the failure flag.
                sendFlagCommand(32769, ret.sn, false);
            } else if (ret.reps instanceof DpsReportRep) {
                sendFlagCommand(32769, ret.sn, true);
                // Plain reports pass 0 as the time, while timed reports pass the device's dpTime.
                dpReporter.updateDpStatus(-1, 0, 0, ((DpsReportRep) ret.reps).bleDpResponseBean, true);
            }
        } else if (ret.code == 32771) {
            if (!ret.reps.success()) {
                L.e(LOG_TAG, "dealWithResponse:FUN_RECEIVE_TIME_DP parse error " + ret);
                sendFlagCommand(32771, ret.sn, false);
            } else if (ret.reps instanceof TimeDpsReportRep) {
                sendFlagCommand(32771, ret.sn, true);
                dpReporter.updateDpStatus(-1, 0, ((TimeDpsReportRep) ret.reps).dpTime, ((TimeDpsReportRep) ret.reps).bleDpResponseBean, true);
            }
        } else if (ret.code == 32785) {
            if (!ret.reps.success()) {
                L.e(LOG_TAG, "dealWithResponse:FUN_RECEIVE_TIME1_REQ parse error " + ret);
            } else if (ret.reps instanceof Time1ReqRep) {
                syncTimeFromServer(ret.sn, ret.code);
            }
        } else if (ret.code == 32786) {
            if (!ret.reps.success()) {
                L.e(LOG_TAG, "dealWithResponse:FUN_RECEIVE_TIME2_REQ parse error " + ret);
            } else if (ret.reps instanceof Time2ReqRep) {
                syncTimeFromServer(ret.sn, ret.code);
            }
        } else if (ret.code == 35) {
            if (!ret.reps.success()) {
                L.e(LOG_TAG, "dealWithResponse:FUN_SENDER_DATA_TRANSFER parse error " + ret);

            } else if (ret.reps instanceof DataTransferRep) {
                byte[] val = ((DataTransferRep) ret.reps).value;
                dispatchDataTransfer(val);
            }
        } else if (ret.code == 30) {
            // Unlike the other acknowledgements, the status reply is sent after the branch, so it
            // goes out whether or not the frame parsed.
            boolean parseSuccess = ret.reps.success();
            if (!ret.reps.success()) {
                L.e(LOG_TAG, "dealWithResponse:FUN_RECEIVE_NET_STATUS parse error " + ret);
            } else if (ret.reps instanceof DeviceNetStatusRep) {
                netStatus = ((DeviceNetStatusRep) ret.reps).status;
                // The cache's report mode follows the latest network status.
                dpReporter.setReportMode(netStatus);
                L.i(LOG_TAG, "handlerBusinessRet:FUN_RECEIVE_NET_STATUS =  status =  " + netStatus);
            }
            sendNetStatusCommand(ret.sn, parseSuccess);
        }
    }

    @Override
    public void startActivator(boolean firstFlag, boolean secondFlag, String address, int deviceType, String loginKey,
                               String devId, String uuid, String productId, String devName, boolean isBind,
                               boolean isShare, Map<String, Object> params) {
        // Only stores the device details; the connection starts later through disconnect2.
        setDeviceInfo(address, deviceType, loginKey, devId, uuid, productId, devName, isBind, isShare, params);
    }

    @Override
    public void addDataListener(ActivatorCallback dataListener) {
        //This interface is not used in wifi channel
    }

    @Override
    public void removeDataListener(ActivatorCallback dataListener) {
        //This interface is not used in wifi channel
    }

    @Override
    public void addConnectListener(ConfigListener connectListener) {
        //This interface is not used in wifi channel
    }

    @Override
    public void removeConnectListener(ConfigListener connectListener) {
        if (connectListener == null) return;
        if (!configListeners.contains(connectListener))
            configListeners.add(connectListener);
    }

    @Override
    public void addStatusListener(ValueCallback statusListener) {
        //This interface is not used in wifi channel
    }

    @Override
    public void removeStatusListener(ValueCallback statusListener) {
        //This interface is not used in wifi channel
    }

    @Override
    public void addController(ControllerBean controllerBean) {
        //This interface is not used in wifi channel
    }

    @Override
    public void updateController(ControllerBean controllerBean) {
        //This interface is not used in wifi channel
    }

    @Override
    public void stopActivator() {
        //This interface is not used in wifi channel
    }

    @Override
    public void stopScan() {
        //This interface is not used in wifi channel
    }

    @Override
    public void startPairing() {
        //This interface is not used in wifi channel
    }

    @Override
    public void release() {
        //This interface is not used in wifi channel
    }

    @Override
    public void requestDp(int devType, Map<String, Object> dps, VoidCallback listener) {
        //This interface is not used in wifi channel
    }

    @Override
    public void sendDpCommand(int devType, Map<String, Object> dps, ObjectCallback listener) {
        //This interface is not used in wifi channel
    }

    @Override
    public void setDataChannelListener(DataChannelListener listener) {
        // Data channels are not offered here; the listener fails at once with -1.
        listener.onFail(-1, "not support");
    }


    @Override
    public void onDisconnected() {
        // Plain sessions report the drop. In provisioning, a drop while waiting for the device to
        // come online, before its result frame, triggers one reconnect so that the frame can still
        // arrive. If the state has changed by the time the link is back, the link is closed again.
        // Drops in other provisioning states are not reported here.
        logMessage("disconnectAfterConnected() called mConfigStatus = " + configStatus);
        if (!mPairBean.isNoConfig()) {
            notifyDisconnect2();
            return;
        }
        if (configStatus == STATUS_WAIT_ONLINE && !configResultReceived) {
            connectDevice3(new ConnectCallback() {
                @Override
                public void onConnectSuccess() {
                    L.d(LOG_TAG, "onConnectSuccess:  mConfigStatus =  " + configStatus);
                    if (configStatus != STATUS_WAIT_ONLINE) {
                        BluetoothClientHolder.getInstance().getBluetoothClient().disconnect(mPairBean.address);
                    }
                }

                @Override
                public void onConnectFailed(String errcode, String msg) {
                    L.d(LOG_TAG, "onConnectFail() called with: msg = [" + msg + "]");
                }
            });
        }
    }

    @Override
    public boolean isConnected() {

        // A success status is downgraded once BaseConnect reports the link down, so later calls
        // also see the failure.
        if (configStatus == STATUS_CONFIG_SUCCESS && !super.isConnected()) {
            configStatus = STATUS_CONFIG_FAILED;
        }
        return configStatus == STATUS_CONFIG_SUCCESS;
    }

    @Override
    public boolean isPaired() {
        // CONFIGURING is not included, so isPaired is false while the credentials frame is being
        // sent.
        return configStatus == STATUS_READY
                || configStatus == STATUS_PAIRING
                || configStatus == STATUS_WAIT_ONLINE;
    }

    @Override
    public long getStartTime() {
        return lastActiveTime;
    }

    @Override
    public String getUuid2() {
        return mPairBean.devId;
    }

    @Override
    public String getUuid() {
        return mPairBean.uuid;
    }

    @Override
    public int getState() {
        return mPairBean.deviceType;
    }

    @Override
    public String getDeviceId() {
        return mPairBean.devName;
    }

    @Override
    public void disconnect2() {
        // Starts a new attempt unless the status is READY or WAIT_ONLINE. Clearing all messages
        // first drops an old timeout and queued polls; the new 111 timeout is then armed before
        // startConfig runs.
        logMessage("connectDevice() called " + this + ",address = " + mPairBean.address);
        if (configStatus != STATUS_READY && configStatus != STATUS_WAIT_ONLINE) {
            mHandler.removeCallbacksAndMessages(null);
            mHandler.sendEmptyMessageDelayed(111, CONFIG_TIMEOUT_MS);
            startConfig();
        } else {
            L.w(LOG_TAG, "connectOrRegisterDevice: already in connecting mConfigStatus = " + configStatus);
        }
    }

    @Override
    public void close() {
        // Listeners receive error 113 after BaseConnect.reconnect runs, and the status becomes
        // CONFIG_FAILED.
        super.reconnect();
        notifyConfigError2(113, ErrorCode.getErrorDescription(113));
    }

    public void onRelease() {
        // Releases BaseConnect resources, then fails the listeners with code 1 and sets the status
        // to CONFIG_FAILED.
        super.release();
        notifyConfigError2(1, ErrorCode.getErrorDescription(1));
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Runs the steps posted to mHandler. The failure codes listed first become errors carrying
        // their own value as the code. 401, 403, 405 and 407 move provisioning forward, and 300
        // forwards data points. Handled messages return false; other codes go to BaseConnect.
        logMessage("handleMessage: msg.what = " + msg.what + ", codeMsg = " + ErrorCode.getErrorDescription(msg.what));
        switch (msg.what) {
            case 111://time out
            case 400://need token
            case 402:
            case 406:
            case 409:
            case 410:
            case 411:
            case 412:
            case 413:
            case 414:
            case 112:
                handleError(msg.what);
                break;
            case 401:
                waitForOnline();
                break;
            case 403:
                checkDeviceOnline();
                break;
            case 405:
                notifyConfigSuccess();
                break;
            case 300:
                // The Result's object is turned into text with String.valueOf before the empty
                // checks in reportDpsJson.
                Result result = (Result) msg.obj;
                reportDpsJson(String.valueOf(result.getObj()));
                break;
            case 407:
                // The status changes to CONFIGURING before the credentials go out, so isPaired
                // reports false from here until waitForOnline.
                configStatus = STATUS_CONFIGURING;
                sendWifiInfo();
                break;
            default:
                return super.handleMessage(msg);
        }
        return false;
    }

    @Override
    public BLEDpResponseBean getDpResponse() {
        return dpReporter.getResponseBean();
    }

    @Override
    public int requestRssi(final BleRssiListener listener) {
        // Returns 0 at once; the reading arrives later, and the listener is told of success only
        // when the response code is 0.
        BluetoothClientHolder.getInstance().getBluetoothClient().readRssi(mPairBean.address, new BleReadRssiResponse() {
            @Override
            public void onResponse(int code, Integer data) {
                handleRssi(code, data);
            }

            public void handleRssi(int code, Integer rssi) {
                if (listener != null)
                    listener.onResult(code == 0, rssi);
            }
        });
        return 0;
    }

    @Override
    public void upgradeDevice(String url, int type, String md5, OnBleUpgradeListener listener) {
        listener.onFail("-1", "not support");
    }

    @Override
    public void queryInfo(final IResultCallback callback) {
        // Refused while pairing. Otherwise it sends an empty frame with code 5; onRetReceived
        // handles the device reply, ends the session through message 112 and reports the unbind
        // result.
        if (configStatus == STATUS_PAIRING) {
            callback.onError("error", "device is Pairing");
            return;
        }
        sendRequest(new X2Request.X2RequestBuilder()
                .setAckSn(0)
                .setCode(5)
                .setPayloadSeed(new byte[0])
                .setPayloadFlag(0)
                .setSecretKey(getSecretKey5())
                .setSecurityFlag(5)
                .setKeyProvider(new WifiCallback(this, callback))
                .build());
    }

    @Override
    public void connect2(final IResultCallback iControlCallback) {
        L.d(LOG_TAG, "resetFactory() called with: iControlCallback = [" + iControlCallback + "]");
        // Refused while pairing. Otherwise it sends an empty frame with code 6; onRetReceived
        // handles the reply by posting 112 and reporting the reset result.
        if (configStatus == STATUS_PAIRING) {
            iControlCallback.onError("error", "device is Pairing");
            return;
        }
        sendRequest(new X2Request.X2RequestBuilder()
                .setAckSn(0)
                .setCode(6)
                .setPayloadSeed(new byte[0])
                .setPayloadFlag(0)
                .setSecretKey(getSecretKey5())
                .setSecurityFlag(5)
                .setKeyProvider(new WifiResultCallback(this, iControlCallback))
                .build());
    }

    @Override
    public void pairDevice(String devId, String dps, final IResultCallback callback) {
        // Converts the dps JSON into id, type and value lists and rejects an empty or invalid set.
        // It then packs the lists into one frame with code 2 and reports the send result to the
        // callback; the device's own reply is only logged.
        final IResultCallback iControlCallback = callback;
        L.d(LOG_TAG, "sendDps() called with: devId = [" + devId + "], dps = [" + dps + "], iControlCallback = [" + iControlCallback + "]");
        logMessage("[publish] dps = " + dps);
        DpRequestBuilder.ParsedDps parsedDps = DpRequestBuilder.parseDpsRequest(2, devId, dps);
        List<Integer> dpIdList = parsedDps.dpIds;
        List<Integer> dpTypeList = parsedDps.dpTypes;
        List<RequestPackage> dpValueList = parsedDps.dpPackages;
        if (dpIdList == null || dpTypeList == null || dpValueList == null || dpIdList.size() == 0) {
            L.e(LOG_TAG, "sendDps dpIdList is empty");
            logMessage("[publish]no dps or dps is invalid");
            iControlCallback.onError("error", "no dps or dps is invalid");
            return;
        }
        byte[] data = PacketCodec.buildPackets(dpIdList, dpTypeList, dpValueList);
        sendRequest(new X2Request.X2RequestBuilder()
                .setAckSn(0)
                .setCode(2)
                .setPayloadSeed(data)
                .setPayloadFlag(data.length)
                .setSecretKey(getSecretKey5())
                .setSecurityFlag(5)
                .setKeyProvider(new CompletionCallback() {
                    @Override
                    public void onError(Exception e) {
                        L.e(LOG_TAG, "onError: " + e.getMessage());
                        logMessage("[publish] error " + e.getMessage());
                        iControlCallback.onError("error", e.getMessage());
                    }

                    @Override
                    public void onSuccess() {
                        L.d(LOG_TAG, "onCommandSuccess() called");
                        logMessage("[publish] onCommandSuccess ");
                        iControlCallback.onSuccess();
                    }
                })
                .build());
        // lastActiveTime is updated when the DP frame is queued, not when it is confirmed.
        lastActiveTime = System.currentTimeMillis();
    }

    @Override
    public void resetDevice() {
        // Ignored while pairing; message 207 is left to BaseConnect's handler.
        if (configStatus == STATUS_PAIRING)
            return;
        mHandler.sendEmptyMessage(207);
    }

    @Override
    public void open() {
    }

    @Override
    public void sendData(String dps, int requestId, DataChannelListener listener) {
        // Not supported here; the listener fails at once with 205201.
        listener.onFail(205201, "FUNCTION_NOT_SUPPORT");
    }

    @Override
    public void clearCache() {
        // Drops the virtual-device data held by the data-point cache.
        dpReporter.flushVirtualDevCache();
    }

    @Override
    public void addDataTransferListener(OnBleDataTransferListener listener) {
        // Null and duplicate listeners are ignored, so each listener is called once per payload.
        if (listener != null && !dataTransferListeners.contains(listener)) {
            dataTransferListeners.add(listener);
        }
    }

    @Override
    public void removeDataTransferListener(OnBleDataTransferListener listener) {
        if (listener != null) {
            dataTransferListeners.remove(listener);
        }
    }

    @Override
    public void writeBytes(byte[] data, final IResultCallback iControlCallback) {
        // Sends the bytes unchanged in one transfer frame (code 35). Null or empty data fails the
        // callback immediately; results of the send itself are only logged.
        if (data == null || data.length == 0) {
            if (iControlCallback != null) {
                iControlCallback.onError("error", "data is empty");
            }
            return;
        }
        sendRequest(new X2Request.X2RequestBuilder()
                .setAckSn(0)
                .setCode(35)
                .setPayloadSeed(data)
                .setPayloadFlag(data.length)
                .setSecretKey(getSecretKey5())
                .setSecurityFlag(5)
                .setKeyProvider(new CompletionCallback() {
                    @Override
                    public void onError(Exception e) {
                        L.e(LOG_TAG, "onError: " + e.getMessage());
                    }

                    @Override
                    public void onSuccess() {
                        L.d(LOG_TAG, "onCommandSuccess() called");
                    }
                })
                .build());
    }

    /**
     * call when received data from TRANSFER channel
     */
    public void dispatchDataTransfer(byte[] data) {
        // Empty payloads are dropped. Listeners are called on a copy, so they may unregister
        // inside onReceive.
        if (data == null || data.length == 0) return;
        synchronized (dataTransferListeners) {
            for (OnBleDataTransferListener listener : new ArrayList<>(dataTransferListeners)) {
                listener.onReceive(data);
            }
        }
    }

    @Override
    public void sendDpList(List<String> dps, IResultCallback iControlCallback) {
    }

    @Override
    public int getRetryCount() {
        // Returns the last network status, or -1 if none has been received in this attempt.
        return netStatus;
    }

}
