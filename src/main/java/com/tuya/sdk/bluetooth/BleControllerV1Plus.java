/*
 * Drives one BLE device through pairing, activation, data point exchange, time sync, factory reset
 * and a packet-by-packet firmware upgrade. Outgoing commands are built with
 * ProtocolRequest.ProtocolRequestBuilder and handed to the inherited sendRequest. Each carries a
 * code, a payload, and key bytes chosen by a numbered security step. Incoming notifications enter
 * at onFrameReceived, where BLEJniLib parses them into response beans, and the bean's type picks
 * the next step, so pairing runs as a chain of request, reply, next request. Progress is reported
 * by posting numbered messages to the inherited handler, and handleMessage turns upgrade messages
 * into further sends; state shared across steps lives in pairBean, otaManager and dpCache.
 */
package com.tuya.sdk.bluetooth;

import android.os.Message;
import android.text.TextUtils;

import com.tuya.ble.jni.BLEJniLib;
import com.tuya.sdk.ble.core.bean.BLEDevInfoBean;
import com.tuya.sdk.ble.core.bean.BLEDpResponseBean;
import com.tuya.sdk.ble.core.bean.BLEOtaBean;
import com.tuya.sdk.ble.core.bean.ExtTypeResponseBean;
import com.tuya.sdk.ble.core.bean.NormalResponseBean;
import com.tuya.sdk.ble.core.bean.NormalResponseSecretBean;
import com.tuya.sdk.ble.core.bean.OTA2AccessBean;
import com.tuya.sdk.ble.core.bean.OTA2IndexBean;
import com.tuya.sdk.ble.core.bean.TimeDpResponseBean;
import com.tuya.sdk.ble.core.connect.bean.AuthKeyBean;
import com.tuya.sdk.ble.service.request.XRequest;
import com.tuya.smart.android.ble.api.ConfigErrorBean;
import com.tuya.smart.android.ble.api.DataChannelListener;
import com.tuya.smart.android.ble.api.OnBleUpgradeListener;
import com.tuya.smart.android.common.utils.L;
import com.tuya.smart.android.network.Business;
import com.tuya.smart.android.network.http.BusinessResponse;
import com.tuya.smart.sdk.api.IResultCallback;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.UUID;


/**
 * The hooks onConfigStart, onActivateStart, onFinish and onOtaStart only send the first request of
 * their phase. The device's replies, handled in onFrameReceived, send the rest, so each later step
 * depends on the matching reply arriving.
 */
public class BleControllerV1Plus extends AbstractBleController implements BleCommandHandler {

    public static final String TAG = "tyble_ControllerV1_PLUS";

    /**
     * Upgrade data model, assigned only in startUpgrade. The type 12 reply, handleMessage 302,
     * sendOtaData and getUpgradeMode all rely on startUpgrade having run first.
     */
    public BleUpgradeDataModel otaManager;

    /**
     * Side channel fed directly by notifications on CHAR_2B24. It is created once in the
     * constructor, then opened, bound to the paired device, or stopped by the methods below.
     */
    public DataChannelController dataChannel;

    /**
     * Passed to BLEJniLib.parseReceived for every frame that does not belong to the data channel;
     * it is created with this controller.
     */
    public V1PlusReceiver receiveCallback = new V1PlusReceiver(this);

    public BleControllerV1Plus() {
        dataChannel = new DataChannelController();
    }

    /**
     * Decodes the hex server auth key that the getAuthKey success handler stores in pairBean. A
     * null or empty string yields an empty array rather than null, so callers can concatenate the
     * result without a null check.
     */
    private byte[] getServerAuthKey() {
        L.d(TAG, "getSecretKey1() called");
        logInfo("[secretKey]getSecretKey1");
        if (!TextUtils.isEmpty(pairBean.serverAuthKey)) {
            return ByteUtils3.hexToBytes(pairBean.serverAuthKey);
        }
        return new byte[0];
    }

    /**
     * Hashes the server auth key joined with the device random from the device info reply. It
     * returns an empty array until that reply has set both srand and authKey, so calling it
     * earlier produces empty key bytes.
     */
    private byte[] getAuthSecretKey() {
        L.d(TAG, "getSecretKey2() called");
        logInfo("[secretKey]getSecretKey2");
        if (pairBean.srand == null || pairBean.authKey == null) {
            return new byte[0];
        }
        return PacketCodec.md5OrRandom(
                ByteUtils2.concatBytes(
                        getServerAuthKey(),
                        pairBean.srand
                )
        );
    }

    /**
     * Step 3 of getSecretKey. It always returns an empty array; the log call is its only other
     * effect.
     */
    private byte[] getEmptySecretKey() {
        logInfo("[secretKey]getSecretKey3");
        return new byte[0];
    }

    /**
     * Derived from the login key string alone: its UTF-8 bytes are passed through
     * PacketCodec.md5OrRandom. It returns an empty array when pairBean.loginKey is null or empty,
     * and it feeds the non-first-config branch of requestAuthKeyFromServer.
     */
    private byte[] getLoginKey() {
        L.d(TAG, "getSecretKey4() called");
        logInfo("[secretKey]getSecretKey4");
        if (TextUtils.isEmpty(pairBean.loginKey)) {
            return new byte[0];
        }
        return PacketCodec.md5OrRandom(
                ByteUtils3.toUtf8Bytes(pairBean.loginKey)
        );
    }

    /**
     * Session key for every command sent with flag 5. It is the login key's UTF-8 bytes followed
     * by srand, passed through PacketCodec.md5OrRandom. Because srand comes from the latest device
     * info reply, the key changes whenever a new reply replaces it; it is empty if either part is
     * missing.
     */
    private byte[] getLoginSessionKey() {
        L.d(TAG, "getSecretKey5() called");
        logInfo("[secretKey]getSecretKey5");
        if (TextUtils.isEmpty(pairBean.loginKey) || pairBean.srand == null) {
            return new byte[0];
        }
        return PacketCodec.md5OrRandom(
                ByteUtils2.concatBytes(
                        ByteUtils3.toUtf8Bytes(pairBean.loginKey),
                        pairBean.srand
                )
        );
    }

    /**
     * First config step. When pairBean.isNoConfig() holds, the server is asked for an auth key for
     * this uuid, and its reply triggers the code 0 command. Otherwise the code 0 command is sent
     * at once with the login key under flag 4.
     */
    private void requestAuthKeyFromServer() {
        if (pairBean.isNoConfig()) {
            deviceBusiness.getAuthKey(pairBean.uuid, new Business.ResultListener<AuthKeyBean>() {
                @Override
                public void onSuccess(BusinessResponse businessResponse, AuthKeyBean authKeyBean, String s) {
                    L.d(TAG, "onSuccess() called with: businessResponse = [" + businessResponse + "], s = [" + authKeyBean + "], s2 = [" + s + "]");
                    logInfo("onSuccess() called with: businessResponse = [" + businessResponse + "], s = [" + authKeyBean + "], s2 = [" + s + "]");
                    // A reply that arrives after the device has gone offline is dropped, so no
                    // command is sent on a lost link.
                    if (!isOnline()) {
                        return;
                    }
                    // A non-empty error code means the server refused. Its fields are copied into
                    // configError before message 114 is posted, so the handler can read them.
                    if (!TextUtils.isEmpty(authKeyBean.getErrorCode())) {
                        configError = new ConfigErrorBean();
                        configError.devId = authKeyBean.getDevId();
                        configError.errorCode = authKeyBean.getErrorCode();
                        configError.errorMsg = authKeyBean.getErrorMsg();
                        configError.iconUrl = authKeyBean.getIconUrl();
                        configError.name = authKeyBean.getName();
                        handler.sendEmptyMessage(114);
                    } else {
                        // The key must be stored before getServerAuthKeyOf runs, because that call
                        // reads it back from pairBean and hex-decodes it. The server random is
                        // hex-decoded into the security input and sent with flag 1.
                        pairBean.serverAuthKey = authKeyBean.encryptedAuthKey;
                        byte[] authKey = getServerAuthKeyOf(BleControllerV1Plus.this);
                        byte[] srand = ByteUtils3.hexToBytes(authKeyBean.random);
                        sendCommandOf(BleControllerV1Plus.this, authKey, srand, 1);
                    }
                }

                @Override
                public void onFailure(BusinessResponse businessResponse, AuthKeyBean authKeyBean, String s) {
                    L.d(TAG, "onFailure() called with: businessResponse = [" + businessResponse.getErrorCode() + "], s = [" + businessResponse.getErrorMsg() + "]");
                    // Clearing the stored key makes later getServerAuthKey calls return an empty
                    // array.
                    pairBean.serverAuthKey = "";
                    handler.sendEmptyMessage(110);
                    logInfo("[getAuthKey]" + "onFailure() called with: businessResponse = [" + businessResponse.getErrorCode() + "], s = [" + businessResponse.getErrorMsg() + "]");
                }
            });
        } else {
            sendCommand(getLoginKey(), null, 4);
        }
    }

    /**
     * Sends code 0 with an empty payload and sub code 0. The caller supplies the key bytes and
     * flag: flag 1 on the server path, flag 4 on the login key path. Results are only logged.
     */
    private void sendCommand(byte[] subInput, byte[] securityInput, int securityFlag) {
        sendRequest(
                new ProtocolRequest.ProtocolRequestBuilder()
                        .setCode(0)
                        .setInput(new byte[]{})
                        .setSubCode(0)
                        .setSubInput(subInput)
                        .setSecurityInput(securityInput)
                        .setSecurityFlag(securityFlag)
                        .setCallback(new CompletionCallback() {
                            @Override
                            public void onSuccess() {
                                L.d(TAG, "onCommandSuccess() called");
                            }

                            @Override
                            public void onError(Exception e) {
                                L.e(TAG, "onError: " + e.getMessage());
                            }
                        })
                        .build()
        );
    }

    /**
     * Activation payload: the UTF-8 uuid bytes followed by the UTF-8 login key bytes, joined by
     * ByteUtils2.joinByteArrays, with the joined length as sub code. It is sent on activation and
     * again after a successful type 5 reply.
     */
    private void sendUuidAndLoginKey() {
        byte[] uuid = ByteUtils3.toUtf8Bytes(pairBean.uuid);
        byte[] localKey = ByteUtils3.toUtf8Bytes(pairBean.loginKey);
        List<byte[]> allBytes = new ArrayList<>();
        allBytes.add(uuid);
        allBytes.add(localKey);
        final byte[] bytes = ByteUtils2.joinByteArrays(allBytes);
        // The branch changes only the key. A first config uses the auth secret key with flag 2,
        // and any other case uses the login session key with flag 5, so the flag and the
        // getSecretKey step always match.
        if (pairBean.isNoConfig()) {
            sendRequest(
                    new ProtocolRequest.ProtocolRequestBuilder()
                            .setCode(1)
                            .setInput(bytes)
                            .setSubCode(bytes.length)
                            .setSubInput(getSecretKey(2))
                            .setSecurityInput(null)
                            .setSecurityFlag(2)
                            .setCallback(new CompletionCallback() {
                                @Override
                                public void onSuccess() {
                                    L.d(TAG, "onCommandSuccess() called");
                                }

                                @Override
                                public void onError(Exception e) {
                                    L.e(TAG, "onError: " + e.getMessage());
                                }
                            })
                            .build()
            );
        } else {
            sendRequest(
                    new ProtocolRequest.ProtocolRequestBuilder()
                            .setCode(1)
                            .setInput(bytes)
                            .setSubCode(bytes.length)
                            .setSubInput(getSecretKey(5))
                            .setSecurityInput(null)
                            .setSecurityFlag(5)
                            .setCallback(new CompletionCallback() {
                                @Override
                                public void onSuccess() {
                                    L.d(TAG, "onCommandSuccess() called");
                                }

                                @Override
                                public void onError(Exception e) {
                                    L.e(TAG, "onError: " + e.getMessage());
                                }
                            }).build()
            );
        }
    }

    /**
     * Requests data point status with code 3 and an empty payload. A type 3 reply updates dpCache
     * and calls this again, so each type 3 frame is answered with a new query.
     */
    private void sendDpQuery() {
        sendRequest(
                new ProtocolRequest.ProtocolRequestBuilder()
                        .setCode(3)
                        .setInput(new byte[]{})
                        .setSubCode(0)
                        .setSecurityInput(null)
                        .setSubInput(getLoginSessionKey())
                        .setSecurityFlag(5)
                        .setCallback(new CompletionCallback() {
                            @Override
                            public void onSuccess() {
                                L.d(TAG, "onCommandSuccess() called");
                            }

                            @Override
                            public void onError(Exception e) {
                                L.e(TAG, "onError: " + e.getMessage());
                            }
                        })
                        .build()
        );
    }

    /**
     * Reply to a type 10, subtype 133 frame. The payload is two bytes: 0x85 and a status byte,
     * which is 0x00 when state is true and 0x01 when false.
     */
    private void sendSwitchState(boolean state) {
        byte[] cmd = new byte[]{(byte) 0x85};
        byte[] status = state ? new byte[]{(byte) 0x00} : new byte[]{(byte) 0x01};
        byte[] dps = ByteUtils2.concatBytes(cmd, status);
        sendRequest(
                new ProtocolRequest.ProtocolRequestBuilder()
                        .setCode(10)
                        .setInput(dps)
                        .setSubCode(dps.length)
                        .setSecurityInput(null)
                        .setSubInput(getLoginSessionKey())
                        .setSecurityFlag(5)
                        .setCallback(new CompletionCallback() {
                            @Override
                            public void onSuccess() {
                                L.d(TAG, "onCommandSuccess() called");
                            }

                            @Override
                            public void onError(Exception e) {
                                L.e(TAG, "onError: " + e.getMessage());
                            }
                        })
                        .build()
        );
    }

    /**
     * Only onOtaStart passes true here. BLOCK is the same level sendOtaData sets on its packets,
     * and NORMAL is used otherwise; the request then goes to the one-argument sendRequest.
     */
    private void sendRequest(XRequest request, boolean needReconnect) {
        XRequest.Level requestLevel = needReconnect ? XRequest.Level.BLOCK : XRequest.Level.NORMAL;
        request.setLevel(requestLevel);
        sendRequest(request);
    }

    /**
     * Sends the next upgrade packet and posts message 306 on every call before sending. A null
     * package from otaManager means no packets are left, so the end-of-send request is built
     * instead from the current index, file length and total package count.
     */
    private void sendOtaData() {
        if (!isOtaInProgress()) {
            logError("[ota error] isOta Status = false");
            return;
        }
        byte[] bytes = otaManager.getRequestPackage();
        final XRequest otaCommRequest;
        handler.sendEmptyMessage(306);
        if (bytes == null) {
            logError("[send][OVER] sendOtaData over  waiting ota return ");
            bytes = BLEJniLib.getInstance().getUpgradeSendOverRequest(
                    otaManager.getPackageIndex(),
                    otaManager.getFileLength(),
                    otaManager.getTotalPackages()
            );
            // Only a failed send of the end request is acted on here: it records BLE_OTA_SEND_FAIL
            // and posts 304. The final upgrade result arrives later as a BLEOtaBean in
            // onFrameReceived.
            otaCommRequest = new XRequest(bytes, new CompletionCallback() {
                @Override
                public void onSuccess() {

                }

                @Override
                public void onError(Exception e) {
                    otaErrorCode = "BLE_OTA_SEND_FAIL";
                    handler.sendEmptyMessage(304);
                }
            });

        } else {
            logError("[send] sendOtaData percent = " + otaManager.getProgress() + "%, index = " + otaManager.getPackageIndex());
            // Data packets are sent with an OtaSendCallback built on this controller, while the
            // end request uses the inline callback above.
            otaCommRequest = new XRequest(
                    bytes,
                    new OtaSendCallback(this)
            );
        }
        // Every upgrade request, data or end, is sent at BLOCK level to characteristic CHAR_2B12
        // of service SERVICE_1912. lastActiveTime is refreshed after each send.
        otaCommRequest.setLevel(XRequest.Level.BLOCK);
        otaCommRequest.setServiceUuid(BleUuids.SERVICE_1912);
        otaCommRequest.setCharUuid(BleUuids.CHAR_2B12);
        sendRequest(otaCommRequest);
        lastActiveTime = System.currentTimeMillis();
    }

    /**
     * Fetches server time, then answers the device in the format selected by receivedSubCode:
     * 32785 picks the timestamp form and 32786 the date-time form. Any other value sends nothing,
     * and a failed fetch is only logged, so the device gets no reply.
     */
    private void syncTimeFromServer(final int receivedSubCode) {
        deviceBusiness.getServerTime(new Business.ResultListener<Long>() {
            @Override
            public void onSuccess(BusinessResponse businessResponse, Long aLong, String s) {
                logInfo("update Time = " + aLong);
                L.i(TAG, "update Time = " + aLong);
                // The server value is multiplied by 1000 because both senders treat their argument
                // as milliseconds; a value of 5 becomes 5000.
                if (receivedSubCode == 32785) {
                    sendTimestampOf(BleControllerV1Plus.this, aLong * 1000);
                } else if (receivedSubCode == 32786) {
                    sendDateTimeOf(BleControllerV1Plus.this, aLong * 1000);
                }
            }

            @Override
            public void onFailure(BusinessResponse businessResponse, Long aLong, String s) {
                L.e(TAG, "getTime onFailure code = " + businessResponse.getErrorCode() + ", msg = " + businessResponse.getErrorMsg());
                logInfo("getTime onFailure code = " + businessResponse.getErrorCode() + ", msg = " + businessResponse.getErrorMsg());
            }
        });
    }

    /**
     * The payload is 0x81, then the timestamp as 13 ASCII decimal digits, then the local time zone
     * offset from TimeZoneUtils as short bytes. Shorter values are left-padded with zeros, so 1000
     * becomes "0000000001000"; a value of 13 or more digits is sent as is.
     */
    private void sendTimestamp(long timestamp) {
        String arg = String.valueOf(timestamp);
        int len = arg.length();
        StringBuilder sb = new StringBuilder(arg);
        for (int i = len; i < 13; i++) {
            sb.insert(0, "0");
        }
        byte[] bytes = ByteUtils.encodeUtf8(sb.toString());
        byte[] timeZoneByte = ByteUtils3.toShortBytes(TimeZoneUtils.getTimeZoneOffsetHours());
        byte[] cmd = new byte[]{(byte) 0x81};
        bytes = ByteUtils2.concatBytes(bytes, timeZoneByte);
        byte[] dps = ByteUtils2.concatBytes(cmd, bytes);
        sendRequest(
                new ProtocolRequest.ProtocolRequestBuilder()
                        .setCode(10)
                        .setInput(dps)
                        .setSubCode(dps.length)
                        .setSecurityInput(null)
                        .setSubInput(getLoginSessionKey())
                        .setSecurityFlag(5)
                        .setCallback(new CompletionCallback() {
                            @Override
                            public void onSuccess() {
                                L.d(TAG, "onCommandSuccess() called");
                            }

                            @Override
                            public void onError(Exception e) {
                                L.e(TAG, "onError: " + e.getMessage());
                            }
                        })
                        .build()
        );
    }

    /**
     * Splits the time into seven bytes using a default Calendar. The year has 2000 subtracted, and
     * the month has 1 added because Calendar.MONTH starts at 0. Day, 24-hour hour, minute and
     * second follow, then the weekday minus 1, so Sunday (1) becomes 0 and Saturday (7) becomes 6.
     */
    private void sendDateTime(long timestamp) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timestamp);
        final byte year = (byte) (calendar.get(Calendar.YEAR) - 2000);
        final byte month = (byte) (calendar.get(Calendar.MONTH) + 1);
        final byte day = (byte) calendar.get(Calendar.DAY_OF_MONTH);
        final byte hours = (byte) calendar.get(Calendar.HOUR_OF_DAY);
        final byte minutes = (byte) calendar.get(Calendar.MINUTE);
        final byte seconds = (byte) calendar.get(Calendar.SECOND);
        final byte week = (byte) (calendar.get(Calendar.DAY_OF_WEEK) - 1);

        byte[] dateTimeBytes = new byte[]{year, month, day, hours, minutes, seconds, week};

        byte[] timeZoneBytes = ByteUtils3.toShortBytes(TimeZoneUtils.getTimeZoneOffsetHours());
        byte[] cmd = new byte[]{(byte) 0x82};
        // Final layout: 0x82, the seven date-time bytes, then the time zone bytes, with the total
        // length as sub code.
        byte[] bytes = ByteUtils2.concatBytes(cmd, ByteUtils2.concatBytes(dateTimeBytes, timeZoneBytes));


        sendRequest(
                new ProtocolRequest.ProtocolRequestBuilder()
                        .setCode(10)
                        .setInput(bytes)
                        .setSubCode(bytes.length)
                        .setSecurityInput(null)
                        .setSubInput(getLoginSessionKey())
                        .setSecurityFlag(5)
                        .setCallback(new CompletionCallback() {
                            @Override
                            public void onSuccess() {
                                L.d(TAG, "onCommandSuccess() called");
                            }

                            @Override
                            public void onError(Exception e) {
                                L.e(TAG, "onError: " + e.getMessage());
                            }
                        }).build()
        );
    }

    /**
     * These static helpers forward to private methods. The anonymous listeners in this class call
     * sendCommandOf, sendTimestampOf, sendDateTimeOf and getServerAuthKeyOf.
     */
    public static void sendCommandOf(BleControllerV1Plus controller, byte[] subInput, byte[] securityInput, int securityFlag) {
        controller.sendCommand(subInput, securityInput, securityFlag);
    }

    /**
     * Public entry point to sendOtaData; inside this class, handleMessage calls sendOtaData
     * directly.
     */
    public static void sendOtaDataOf(BleControllerV1Plus controller) {
        controller.sendOtaData();
    }

    public static void sendTimestampOf(BleControllerV1Plus controller, long timestamp) {
        controller.sendTimestamp(timestamp);
    }

    public static void sendDateTimeOf(BleControllerV1Plus controller, long timestamp) {
        controller.sendDateTime(timestamp);
    }

    public static byte[] getServerAuthKeyOf(BleControllerV1Plus controller) {
        return controller.getServerAuthKey();
    }

    /**
     * Frames from CHAR_2B24 go straight to the data channel without parsing. All others go to
     * BLEJniLib, which returns null while a multi-packet message is incomplete; a complete message
     * comes back as one bean, and its class decides how type and normalRet are read.
     */
    @Override
    public void onFrameReceived(UUID service, UUID character, byte[] value) {
        if (BleUuids.CHAR_2B24.equals(character)) {
            dataChannel.onNotificationReceived(value);
            return;
        }
        L.d(TAG, "onCharacteristicChanged.... bytes " + ByteHexFormatter.toHexString(value));
        logInfo("receive:[" + ByteHexFormatter.toHexString(value) + "]");
        Object ret = BLEJniLib.getInstance().parseReceived(value, receiveCallback);
        if (ret == null) {
            L.i(TAG, "onNotificationReceived: wait for next package");
            return;
        }
        L.d(TAG, "onCharacteristicChanged  .... ret " + ret.toString());
        logInfo("Parse:[" + ret.toString() + "]");
        // A type of -1 matches no case below, so a bean of an unlisted class is logged and
        // otherwise ignored.
        int type = -1;
        int normalRet = -1;
        boolean isInfo = false;
        if (ret instanceof BLEDevInfoBean) {
            isInfo = true;
            type = 0;
        } else if (ret instanceof NormalResponseBean) {
            type = ((NormalResponseBean) ret).getType();
            normalRet = ((NormalResponseBean) ret).getData();
        } else if (ret instanceof ExtTypeResponseBean) {
            final ExtTypeResponseBean extTypeResponseBean = (ExtTypeResponseBean) ret;
            type = extTypeResponseBean.type;
            normalRet = extTypeResponseBean.subType;
        } else if (ret instanceof TimeDpResponseBean) {
            final TimeDpResponseBean timeDpResponseBean = (TimeDpResponseBean) ret;
            type = timeDpResponseBean.type;
            normalRet = timeDpResponseBean.subType;
        } else if (ret instanceof BLEDpResponseBean) {
            type = ((BLEDpResponseBean) ret).getType();
        } else if (ret instanceof NormalResponseSecretBean) {
            // The status is the first data byte read unsigned, so 0xFF gives 255 instead of -1. A
            // null or empty body leaves normalRet at -1.
            type = ((NormalResponseSecretBean) ret).getType();
            byte[] response = ((NormalResponseSecretBean) ret).getData();
            if (response == null || response.length == 0) {
                normalRet = -1;
            } else {
                normalRet = response[0] & 0xFF;
            }
        } else if (ret instanceof BLEOtaBean) {
            L.d(TAG, "notify BLEOtaBean   .... status " + ((BLEOtaBean) ret).getStatus());
            logError("notify BLEOtaBean   .... status " + ((BLEOtaBean) ret).getStatus());
            switch (((BLEOtaBean) ret).getStatus()) {
                case 0:
                    logError("[upload][SUCCESS] upgrade success!");
                    handler.sendEmptyMessage(305);
                    break;
                case 1:
                    logError("[upload][ERROR] upgrade fail");
                    otaErrorCode = "BLE_OTA_RESULT_FAIL";
                    handler.sendEmptyMessage(304);
                    break;
                default:
                    logError("[upload][ERROR] upgrade fail unknown");
                    otaErrorCode = "BLE_OTA_RESULT_FAIL";
                    handler.sendEmptyMessage(304);
                    break;
            }
            return;
        } else if (ret instanceof OTA2AccessBean) {
            type = ((OTA2AccessBean) ret).getType();
            normalRet = ((OTA2AccessBean) ret).getStatus();
        } else if (ret instanceof OTA2IndexBean) {
            type = ((OTA2IndexBean) ret).getType();
            normalRet = ((OTA2IndexBean) ret).getStatus();
        }
        L.d(TAG, "type  " + type + "  normalRet " + normalRet);
        switch (type) {
            // Reply to the code 12 request sent by onOtaStart. A result of 0 has otaManager load
            // the file with argument 1; any other value records BLE_OTA_DEVICE_STATE_FAIL and
            // posts 304.
            case 12:
                if (normalRet == 0) {
                    logError("[start][WARNING] upgrade start OTA 1.0 function");
                    otaManager.loadFile(1);
                } else {
                    logError("[start][ERROR] upgrade reject. ret = " + normalRet);
                    otaErrorCode = "BLE_OTA_DEVICE_STATE_FAIL";
                    handler.sendEmptyMessage(304);
                }
                break;
            // Device info reply; isInfo is set only for BLEDevInfoBean, so other beans with type 0
            // are ignored. The versions, random and auth key are stored before the message is
            // posted, because the key getters read srand and authKey from pairBean. The message is
            // 102 for a first config and 117 otherwise.
            case 0:
                L.d(TAG, "type  FRA_QRY_DEV_INFO_RESP " + type + "  normalRet " + normalRet);
                if (isInfo) {
                    BLEDevInfoBean bleDevInfoBean = (BLEDevInfoBean) ret;
                    pairBean.dv =
                            bleDevInfoBean.getDeviceVersionString();
                    pairBean.pv =
                            bleDevInfoBean.getProtocalVersionString();
                    pairBean.srand = bleDevInfoBean.getRandom();
                    pairBean.authKey = bleDevInfoBean.getAuthKeyHexString();
                    pairBean.newAuthKey = true;
                    if (pairBean.isNoConfig()) {
                        handler.sendEmptyMessage(102);
                    } else {
                        handler.sendEmptyMessage(117);
                    }
                }
                break;

            // Pair reply. A result of 0 marks pairBean as paired and binds the data channel to the
            // device address and id before posting 108; anything else posts 107.
            case 1:
                L.d(TAG, "type  PAIR_RESP " + type + "  normalRet " + normalRet);
                if (normalRet == 0) {
                    pairBean.isPaired = true;
                    dataChannel.setUuid(pairBean.address, pairBean.devId);
                    handler.sendEmptyMessage(108);
                    logInfo("[SUCCESS] pair success ");
                } else {
                    handler.sendEmptyMessage(107);
                    logInfo("[ERROR] pair error, ret = " + normalRet);
                }
                break;
            // Reply to the code 0 command. Success moves straight on to sending the uuid and login
            // key; failure posts 115.
            case 5:
                L.d(TAG, "type  FRM_PWD_SET_RESP " + type + "  normalRet " + normalRet);
                if (normalRet == 0) {
                    sendUuidAndLoginKey();
                } else {
                    handler.sendEmptyMessage(115);
                    logInfo("[ERROR] login key set error, ret = " + normalRet);
                }
                break;
            case 6:
                handler.sendEmptyMessage(112);
                break;
            // Reply to a data point publish; only a 0 result is logged, and nothing else happens
            // for this type.
            case 2:
                if (normalRet == 0) {
                    L.d(TAG, "cmd send success ");
                }
                break;
            case 10:
                // sub-commands for time sync and the data channel
                if (normalRet == 129) {
                    syncTimeFromServer(32785);
                }
                else if (normalRet == 130) {
                    syncTimeFromServer(32786);
                }
                else if (normalRet == 132) {
                    dataChannel.openDataChannel(null);
                }
                else if (normalRet == 133) {
                    // Only a TimeDpResponseBean is read for subtype 133. Its data points are
                    // cached with the frame's dpTime, and the device gets a status reply: true
                    // when a report was present, false when it was absent.
                    if (ret instanceof TimeDpResponseBean) {
                        TimeDpResponseBean t = (TimeDpResponseBean) ret;
                        int dpTime = t.dpTime;
                        BLEDpResponseBean d = t.dpResponseBean;
                        if (d != null) {
                            dpCache.updateDpStatus(-1, 0, dpTime, d, false);
                            sendSwitchState(true);
                        } else {
                            sendSwitchState(false);
                        }
                    }
                } else {
                    L.e(TAG, "onNotificationReceived: unhandled subtype  = " + normalRet);
                }

                break;
            // Data point report sent as a reply to a query. The cache is updated only when the
            // bean is a BLEDpResponseBean, but the next query is sent either way.
            case 3:
                if (ret instanceof BLEDpResponseBean) {
                    dpCache.updateDpStatus(-1, 0, 0, ((BLEDpResponseBean) ret), false);
                }
                sendDpQuery();
                break;
            // Data point report that needs no reply: it is cached with time 0 and nothing is sent
            // back.
            case 4:
                if (ret instanceof BLEDpResponseBean) {
                    dpCache.updateDpStatus(-1, 0, 0, ((BLEDpResponseBean) ret), false);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Maps a security step to key bytes: 1 is the server auth key, 2 the auth secret key, 3 empty,
     * 4 the login key and 5 the login session key. Any other step yields an empty array.
     */
    @Override
    public byte[] getSecretKey(int authKeyStep) {
        if (authKeyStep == 1)
            return getServerAuthKey();
        if (authKeyStep == 2)
            return getAuthSecretKey();
        if (authKeyStep == 3)
            return getEmptySecretKey();
        if (authKeyStep == 4)
            return getLoginKey();
        if (authKeyStep == 5)
            return getLoginSessionKey();
        return new byte[0];
    }

    /**
     * Message 302 with arg1 of 1 starts packet sending and sets otaStartTime to the file length.
     * Message 302 with another arg1, or message 303, records an error code and posts 304. Handled
     * cases return false; all others go to the base class.
     */
    @Override
    public boolean handleMessage(Message msg) {
        L.d(TAG, "handleMessage: msg " + msg.what);
        switch (msg.what) {
            case 302:
                if (msg.arg1 == 1) {
                    otaStartTime = otaManager.getFileLength();
                    sendOtaData();
                } else {
                    otaErrorCode = "BLE_OTA_UNKNOWN";
                    handler.sendEmptyMessage(304);
                }
                break;
            case 303:
                otaErrorCode = "BLE_OTA_FILE_LOAD_FAIL";
                handler.sendEmptyMessage(304);
                break;
            default:
                return super.handleMessage(msg);
        }
        return false;
    }

    /**
     * Config begins with the auth key exchange, and the device's replies then drive the later
     * steps.
     */
    @Override
    public void onConfigStart() {
        requestAuthKeyFromServer();
    }

    /**
     * Activation skips the auth key exchange and sends the uuid and login key directly.
     */
    @Override
    public void onActivateStart() {
        sendUuidAndLoginKey();
    }

    /**
     * Sends code 4 with an empty payload under the login session key; the result is only logged.
     */
    @Override
    public void onFinish() {
        sendRequest(
                new ProtocolRequest.ProtocolRequestBuilder()
                        .setCode(4)
                        .setInput(new byte[]{})
                        .setSubCode(0)
                        .setSecurityInput(null)
                        .setSubInput(getLoginSessionKey())
                        .setSecurityFlag(5)
                        .setCallback(new CompletionCallback() {
                            @Override
                            public void onSuccess() {
                                L.d(TAG, "onCommandSuccess() called");
                            }

                            @Override
                            public void onError(Exception e) {
                                L.e(TAG, "onError: " + e.getMessage());
                            }
                        })
                        .build()
        );
    }

    /**
     * Starts upgrade statistics for this device id, then asks the device to begin with code 12 at
     * BLOCK level. The answer is handled as type 12 in onFrameReceived.
     */
    @Override
    public void onOtaStart() {
        OtaStatHelper.getInstance().startConfigStat(pairBean.devId, "ble_ota_v1_plus");
        logError("request OTA");
        sendRequest(
                new ProtocolRequest.ProtocolRequestBuilder()
                        .setCode(12)
                        .setInput(new byte[]{})
                        .setSubCode(0)
                        .setSecurityInput(null)
                        .setSubInput(getLoginSessionKey())
                        .setSecurityFlag(5)
                        .setCallback(new CompletionCallback() {

                            @Override
                            public void onSuccess() {
                                L.d(TAG, "onCommandSuccess() called");
                            }

                            @Override
                            public void onError(Exception e) {
                                L.e(TAG, "onError: " + e.getMessage());
                            }
                        }).build(),
                true
        );
    }

    /**
     * An existing data model is kept while an upgrade is in progress, so a repeat call does not
     * replace the file mid-transfer. The base class then receives the file type, version and
     * listener.
     */
    @Override
    public void startUpgrade(String file, int fileType, String hVer, OnBleUpgradeListener onBleUpgradeListener) {
        if (!isOtaInProgress()) {
            otaManager = new BleUpgradeDataModel(handler, file);
        }
        super.startUpgrade(fileType, hVer, onBleUpgradeListener);
    }

    /**
     * Unbinding goes through the factory reset request (code 6).
     */
    @Override
    public void unbind(IResultCallback iControlCallback) {
        // The caller's callback is passed on unchanged to resetFactory.
        resetFactory(iControlCallback);
    }

    /**
     * Sends code 6 with an empty payload under the login session key. Unlike most commands here,
     * the caller's callback is handed to CommandCallback together with this controller.
     */
    @Override
    public void resetFactory(IResultCallback iControlCallback) {
        sendRequest(
                new ProtocolRequest.ProtocolRequestBuilder()
                        .setCode(6)
                        .setInput(new byte[]{})
                        .setSubCode(0)
                        .setSecurityInput(null)
                        .setSubInput(getLoginSessionKey())
                        .setSecurityFlag(5)
                        .setCallback(new CommandCallback(this, iControlCallback))
                        .build()
        );
    }

    /**
     * Publishes data points. It is refused with an error while an upgrade is in progress, and also
     * when encoding yields missing lists or no ids. Otherwise ids, types, lengths and values go to
     * the native combiner as arrays, and the result is sent with code 2 under the login session
     * key.
     */
    @Override
    public void sendCommand(String devId, String dps, final IResultCallback iControlCallback) {
        L.d(TAG, "sendDps() called with: devId = [" + devId + "], dps = [" + dps + "], iControlCallback = [" + iControlCallback + "]");
        logInfo("[1.0publish] dps = " + dps);
        if (isOtaInProgress()) {
            iControlCallback.onError("error", "now is upgrade ota");
            L.e(TAG, "now is upgrade ota");
            logInfo("[send][error]now is upgrade ota");
            return;
        }
        DpPackageEncoder.DpEncodeResult dpEncodeResult = DpPackageEncoder.encodeDpsWithType(0, devId, dps);
        if (dpEncodeResult.dpIds == null || dpEncodeResult.dpTypes == null || dpEncodeResult.dpValues == null || dpEncodeResult.dpIds.size() == 0) {
            L.e(TAG, "sendDps dpIdList is empty");
            logInfo("[1.0publish]no dps or dps is invalid");
            iControlCallback.onError("error", "no dps or dps is invalid");
            return;
        }
        // values and lens are both sized from dpValues and filled in the same loop, so index i of
        // each describes the same value.
        byte[][] values = new byte[dpEncodeResult.dpValues.size()][];
        int[] lens = new int[dpEncodeResult.dpValues.size()];
        for (int i = 0; i < dpEncodeResult.dpValues.size(); i++) {
            values[i] = dpEncodeResult.dpValues.get(i).getData();
            lens[i] = dpEncodeResult.dpValues.get(i).getLen();
        }

        byte[] request = BLEJniLib.getInstance().getCombineDpsNoEncrypt(
                PackageListUtils.toIntArray(dpEncodeResult.dpIds),
                PackageListUtils.toIntArray(dpEncodeResult.dpTypes),
                lens,
                values
        );

        sendRequest(
                new ProtocolRequest.ProtocolRequestBuilder()
                        .setCode(2)
                        .setInput(request)
                        .setSubCode(request.length)
                        .setSecurityInput(null)
                        .setSubInput(getLoginSessionKey())
                        .setSecurityFlag(5)
                        .setCallback(new CompletionCallback() {
                            @Override
                            public void onSuccess() {
                                L.d(TAG, "onCommandSuccess: ");
                            }

                            @Override
                            public void onError(Exception e) {
                                L.e(TAG, "onError: " + e.getMessage());
                            }
                        }).build()
        );
        // Updates lastActiveTime after queueing, as sendOtaData does.
        lastActiveTime = System.currentTimeMillis();
    }

    /**
     * Returns the progress value from otaManager, which must already exist through startUpgrade.
     */
    @Override
    public int getUpgradeMode() {
        return otaManager.getProgress();
    }

    /**
     * Opens the data channel with the given listener; the device's subtype 132 frame opens it with
     * null instead.
     */
    @Override
    public void addDataChannelListener(DataChannelListener listener) {
        dataChannel.openDataChannel(listener);
    }

    /**
     * Only the data channel is stopped here.
     */
    @Override
    public void close() {
        dataChannel.stop();
    }

    /**
     * Raw data is never sent by this controller. A non-null callback gets a "not support" error; a
     * null one gets nothing.
     */
    @Override
    public void sendRawData(byte[] data, IResultCallback callback) {
        if (callback != null) {
            callback.onError("error", "not support");
        }
    }
}
