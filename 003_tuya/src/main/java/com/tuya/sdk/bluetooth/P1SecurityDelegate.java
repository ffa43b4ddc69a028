/*
 * Drives a BLE device over one protocol. It builds the connection request, sends framed commands
 * through sendProtocolRequest and turns notifications back into callbacks. Most commands use
 * security flag 5, and each command's key is derived from the inherited authInfo at the moment it
 * is built. Incoming bytes arrive in onNotify, are parsed by the native library and are routed by
 * handleResponse on message type: device info, pairing, DP reports, upgrade replies and type 10
 * sub events. Firmware upgrade runs as a loop: startOta asks with code 12, the device's reply
 * starts startUpgrade, and each acknowledged chunk schedules the next one through
 * UpgradeRequestCallback and UpgradeRetryTask.
 */
package com.tuya.sdk.bluetooth;

import android.text.TextUtils;

import com.tuya.ble.jni.BLEJniLib;
import com.tuya.sdk.ble.core.bean.BLEDevInfoBean;
import com.tuya.sdk.ble.core.bean.BLEDpResponseBean;
import com.tuya.sdk.ble.core.bean.BLEOtaBean;
import com.tuya.sdk.ble.core.bean.ExtTypeResponseBean;
import com.tuya.sdk.ble.core.bean.NormalResponseBean;
import com.tuya.sdk.ble.core.bean.NormalResponseSecretBean;
import com.tuya.sdk.ble.core.bean.TimeDpResponseBean;
import com.tuya.sdk.ble.core.packet.bean.DeviceInfoRep;
import com.tuya.sdk.ble.service.request.XRequest;
import com.tuya.smart.android.ble.api.DataChannelListener;
import com.tuya.smart.android.common.utils.L;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.UUID;

/**
 * Passed as both the notify listener and the connect callback in createSession, so the BLE layer
 * calls back into this object for notifications and connection results.
 */
public class P1SecurityDelegate extends BaseSecurityDelegate implements ProtocolCallback {
    public static final String TAG8 = "tyble_P1SecurityDelegate";

    /**
     * Carries the raw stream on CHAR_2B24. It gets its UUID after a successful pairing, is opened
     * by sub type 132 or setDataChannelListener, and is stopped by reset.
     */
    public ChannelController dataChannel = new ChannelController();
    /**
     * Handed to the native parser with every notification that does not belong to the data
     * channel.
     */
    public V1PlusReceiver receiveListener = new V1PlusReceiver(this);
    /**
     * Created by startOta from the firmware bytes and read by startUpgrade, so startOta must run
     * before a type 12 reply from the device is handled.
     */
    public OtaUpgrader upgrader;

    public P1SecurityDelegate(String mac) {
        super(mac);
    }

    /**
     * Key for security type 1: the hex localKey decoded to bytes, or an empty array when localKey
     * is null or empty.
     */
    private byte[] getSecretKey1() {
        L.d(TAG8, "getSecretKey1() called");
        return !TextUtils.isEmpty(authInfo.localKey) ?
            ByteUtils3.hexToBytes(authInfo.localKey) : new byte[0];
    }

    private byte[] getSecretKey2() {
        L.d(TAG8, "getSecretKey2() called");
        // Both randomKey and sessionKey must be present even though only randomKey enters the
        // hash; if either is missing, the key is empty.
        if (authInfo.randomKey == null || authInfo.sessionKey == null)
            return new byte[0];
        else {
            // localKey bytes, which may be empty, come first and randomKey follows. For example, 6
            // key bytes and 4 random bytes give a 10-byte input to PacketCodec.md5OrRandom.
            byte[] combined = ByteUtils2.concatBytes(getSecretKey1(), authInfo.randomKey);
            return PacketCodec.md5OrRandom(combined);
        }
    }

    /**
     * Hex secretKey decoded, or empty when absent; it is used only as the security input of the
     * type 1 device-info query.
     */
    private byte[] getSecretKey3() {
        return !TextUtils.isEmpty(authInfo.secretKey) ?
            ByteUtils3.hexToBytes(authInfo.secretKey) : new byte[0];
    }

    private byte[] getSecretKey4() {
        L.d(TAG8, "getSecretKey4() called");
        // The type 4 key depends only on devId, so it can be built before any random value exists;
        // fetchDeviceInfo uses it when identifier.enabled is set.
        return TextUtils.isEmpty(authInfo.devId) ?
            new byte[0] : PacketCodec.md5OrRandom(ByteUtils3.toUtf8Bytes(authInfo.devId));
    }

    private byte[] getSecretKey5() {
        L.d(TAG8, "getSecretKey5() called");
        // The type 5 key needs both devId and randomKey. Until randomKey is set, every command
        // sent with flag 5 is built with an empty key.
        if (TextUtils.isEmpty(authInfo.devId) || authInfo.randomKey == null) {
            return new byte[0];
        }
        byte[] devIdBytes = ByteUtils3.toUtf8Bytes(authInfo.devId);
        // Input order is the devId UTF-8 bytes followed by randomKey; swapping them gives a
        // different key.
        return PacketCodec.md5OrRandom(ByteUtils2.concatBytes(devIdBytes, authInfo.randomKey));
    }

    @Override
    public byte[] getSecretKey(int secType) {
        // security types 1, 2, 4 and 5 map to their matching key derivations
        if (secType == 1)
            return getSecretKey1();
        if (secType == 2)
            return getSecretKey2();
        if (secType == 4)
            return getSecretKey4();
        if (secType == 5)
            return getSecretKey5();
        // Any other type, including 3, yields an empty array; getSecretKey3 is reached only
        // directly from fetchDeviceInfo.
        return new byte[0];
    }

    @Override
    public void onNotify(UUID profile, UUID charUuid, byte[] payload) {
        // Notifications on CHAR_2B24 skip the native parser and go straight to the data channel.
        if (BleUuids.CHAR_2B24.equals(charUuid)) {
            dataChannel.onNotificationReceived2(payload);
            return;
        }
        // A null result from the parser is dropped without any callback.
        Object parsed = BLEJniLib.getInstance().parseReceived(payload, receiveListener);
        if (parsed != null) {
            handleResponse(parsed);
        }
    }

    /**
     * Reduces each parsed bean to a message type and a status code, both -1 when the bean carries
     * none, then dispatches on them. For ExtTypeResponseBean and TimeDpResponseBean the sub type
     * lands in statusCode, which is what the type 10 branch reads.
     */
    public void handleResponse(Object resp) {
        boolean isDevInfo = false;
        int msgType = -1;
        int statusCode = -1;
        if (resp instanceof BLEDevInfoBean) {
            isDevInfo = true;
            msgType = 0;
        } else if (resp instanceof NormalResponseBean) {
            NormalResponseBean normalResp = (NormalResponseBean) resp;
            msgType = normalResp.getType();
            statusCode = normalResp.getData();
        } else if (resp instanceof ExtTypeResponseBean) {
            ExtTypeResponseBean extResp = (ExtTypeResponseBean) resp;
            msgType = extResp.type;
            statusCode = extResp.subType;
        } else if (resp instanceof TimeDpResponseBean) {
            TimeDpResponseBean timeResp = (TimeDpResponseBean) resp;
            msgType = timeResp.type;
            statusCode = timeResp.subType;
        } else if (resp instanceof BLEDpResponseBean) {
            // DP beans carry no status, so statusCode stays -1.
            msgType = ((BLEDpResponseBean) resp).getType();
        } else if (resp instanceof NormalResponseSecretBean) {
            NormalResponseSecretBean secretResp = (NormalResponseSecretBean) resp;
            msgType = secretResp.getType();
            // The status arrives encrypted. It is decrypted with the type 5 key and parsed as a
            // decimal integer. An empty result maps to -1, while non-numeric text makes
            // Integer.parseInt throw NumberFormatException.
            String decrypted = BleCryptoUtil.decryptToString(secretResp.getData(), getSecretKey(5),
                false);
            statusCode = TextUtils.isEmpty(decrypted) ? -1 : Integer.parseInt(decrypted);
        } else if (resp instanceof BLEOtaBean) {
            L.d(TAG8, "notify BLEOtaBean   .... status " + ((BLEOtaBean) resp).getStatus());
            int otaStatus = ((BLEOtaBean) resp).getStatus();
            // The upgrade outcome is handled here and returns before the type dispatch: 0 reports
            // success, while 1 and any other status report error 304 with different messages.
            if (otaStatus == 0) {
                onOtaSuccess(0);
            } else if (otaStatus == 1) {
                onOtaError2(304, "status error");
            } else {
                onOtaError2(304, "status error,fail unknown");
            }
            return;
        }
        L.d(TAG8, "type  " + msgType + "  normalRet " + statusCode);
        // Types 10 and 12 are handled outside the switch. Other types not listed, including -1,
        // pass through the switch without effect.
        if (msgType != 10) {
            if (msgType != 12) {
                switch (msgType) {
                    case 0: {
                        L.d(TAG8, "type  FRA_QRY_DEV_INFO_RESP " + msgType + "  normalRet " + statusCode);
                        // Only a BLEDevInfoBean sets isDevInfo, so a NormalResponseBean with type
                        // 0 is logged and otherwise ignored.
                        if (isDevInfo) {
                            BLEDevInfoBean devInfoBean = (BLEDevInfoBean) resp;
                            DeviceInfoRep deviceInfo = new DeviceInfoRep();
                            deviceInfo.deviceVersion = devInfoBean.getDeviceVersionString();
                            deviceInfo.protocolVersion = devInfoBean.getProtocalVersionString();
                            deviceInfo.srand = devInfoBean.getRandom();
                            deviceInfo.authKey = devInfoBean.getAuthKeyString();
                            // Fields this bean does not supply get fixed values: newAuthKey is
                            // true, and devId and mcuVersion are empty.
                            deviceInfo.newAuthKey = true;
                            deviceInfo.devId = "";
                            deviceInfo.mcuVersion = "";
                            onFetchDeviceInfoSuccess(deviceInfo);
                        }
                        break;
                    }
                    case 1: {
                        L.d(TAG8, "type  PAIR_RESP " + msgType + "  normalRet " + statusCode);
                        // Status 0 means paired: the data channel receives the MAC and deviceUuid
                        // before the result is reported. Any other status reports enabled=false.
                        if (statusCode == 0) {
                            dataChannel.setUuid(mac, authInfo.deviceUuid);
                        }
                        ToggleState pairState = new ToggleState();
                        pairState.enabled = statusCode == 0;
                        onPairDeviceSuccess(pairState);
                        break;
                    }
                    case 2:
                        if (statusCode == 0) {
                            L.d(TAG8, "cmd send success ");
                        }
                        break;
                    // Type 3 is acknowledged with sendDpReportAck even when the bean is not a DP
                    // bean; type 4 delivers the DP without an acknowledgement.
                    case 3:
                        if (resp instanceof BLEDpResponseBean) {
                            onDpResponse(0, 0, (BLEDpResponseBean) resp);
                        }
                        sendDpReportAck();
                        break;
                    case 4:
                        if (resp instanceof BLEDpResponseBean) {
                            onDpResponse(0, 0, (BLEDpResponseBean) resp);
                        }
                        break;
                }
            } else if (statusCode != 0) {
                onOtaError2(304, "upgrade reject. ret = " + String.valueOf(statusCode));
            } else {
                startUpgrade();
            }
            return;
        }
        // type 10 carries its sub type in statusCode
        if (statusCode == 129) {
            if (deviceListener != null) {
                MeshResultHolder enableResp = new MeshResultHolder(0, 0);
                deviceListener.onDeviceEvent(enableResp);
            }
        } else if (statusCode == 130) {
            if (deviceListener != null) {
                MeshResultHolder disableResp = new MeshResultHolder(0, 1);
                deviceListener.onDeviceEvent(disableResp);
            }
        } else if (statusCode == 132) {
            // Opens the data channel with no listener, whereas setDataChannelListener opens it
            // with one.
            dataChannel.openDataChannel((DataChannelListener) null);
        } else if (statusCode == 133) {
            // Sub type 133 needs a TimeDpResponseBean. Its DP is reported with dpTime and then
            // sendSwitchFlag(true) is sent, or sendSwitchFlag(false) when the bean holds no DP.
            if (resp instanceof TimeDpResponseBean) {
                TimeDpResponseBean tdBean = (TimeDpResponseBean) resp;
                int timeDpTime = tdBean.dpTime;
                BLEDpResponseBean dpResp = tdBean.dpResponseBean;
                if (dpResp != null) {
                    onDpResponse(0, timeDpTime, dpResp);
                    sendSwitchFlag(true);
                } else {
                    sendSwitchFlag(false);
                }
            }
        } else {
            L.e(TAG8, "onNotificationReceived: unhandled subtype  = " + statusCode);
        }
    }

    @Override
    public BleConnectRequest createSession() {
        return new BleConnectRequest.Builder()
                .setAddress(mac)
                .addServiceFilter(new ConnectParams.GattUuidPair(BleUuids.SERVICE_1910, BleUuids.CHAR_2B11))
                .addCharacteristicFilter(new ConnectParams.GattUuidPair(BleUuids.SERVICE_1910_ALT, BleUuids.CHAR_2B10))
                .addCharacteristicFilter(new ConnectParams.GattUuidPair(BleUuids.SERVICE_1920_ALT, BleUuids.CHAR_2B24, false))
                .setNotifyListener(this)
                .setTimeout(40000L)
                .setConnectCallback(this)
                .build();
    }

    @Override
    public void fetchDeviceInfo(ScanConfigBean identifier, ResultCallback<ProductInfoBean> callback) {
        // The base call receives the caller's callback. This request's own callback only logs, and
        // the device info arrives later as message type 0 in handleResponse.
        super.fetchDeviceInfo(identifier, callback);
        byte[] secretKey1;
        byte[] secretKey2;
        int secType;
        // When enabled is set, security type 4 is used: the devId-based key with no security
        // input. Otherwise type 1 is used, with localKey as the sub input and secretKey as the
        // security input.
        if (identifier.enabled) {
            secretKey1 = getSecretKey4();
            secretKey2 = null;
            secType = 4;
        } else {
            secretKey1 = getSecretKey1();
            secretKey2 = getSecretKey3();
            secType = 1;
        }
        sendProtocolRequest(new ProtocolRequest.ProtocolRequestBuilder()
            .setCode(0)
            .setInput(new byte[0])
            .setSubCode(0)
            .setSubInput(secretKey1)
            .setSecurityInput(secretKey2)
            .setSecurityFlag(secType)
            .setCallback(new CompletionCallback() {
                @Override
                public void onSuccess() {
                    L.d(P1SecurityDelegate.TAG8, "onCommandSuccess() called");
                }

                @Override
                public void onError(Exception e) {
                    L.e(P1SecurityDelegate.TAG8, "onError: " + e.getMessage());
                }
            }).build());
    }

    @Override
    public void pairDevice2(PairParam identifier, ResultCallback<ToggleState> callback) {
        // The pairing payload is the UTF-8 uuid followed by the UTF-8 loginKey, and the sub code
        // is their total length. For example, a 16-byte uuid and a 6-byte key give sub code 22.
        super.pairDevice2(identifier, callback);
        byte[] uidBytes = ByteUtils3.toUtf8Bytes(identifier.uuid);
        byte[] keyBytes = ByteUtils3.toUtf8Bytes(identifier.loginKey);
        List<byte[]> chunks = new ArrayList<>();
        chunks.add(uidBytes);
        chunks.add(keyBytes);
        byte[] payload = ByteUtils2.joinByteArrays(chunks);
        byte[] subSecret;
        int secType;
        // autoConnect selects type 5 (devId plus randomKey); otherwise type 2 is used (localKey
        // plus randomKey). The outcome comes back as message type 1.
        if (identifier.autoConnect) {
            subSecret = getSecretKey5();
            secType = 5;
        } else {
            subSecret = getSecretKey2();
            secType = 2;
        }
        sendProtocolRequest(new ProtocolRequest.ProtocolRequestBuilder()
            .setCode(1)
            .setInput(payload)
            .setSubCode(payload.length)
            .setSubInput(subSecret)
            .setSecurityFlag(secType)
            .setCallback(new CompletionCallback() {
                @Override
                public void onSuccess() {
                    L.d(P1SecurityDelegate.TAG8, "onCommandSuccess() called");
                }

                @Override
                public void onError(Exception e) {
                    L.e(P1SecurityDelegate.TAG8, "onError: " + e.getMessage());
                }
            }).build());
    }

    @Override
    public void requestStatus(ResultCallback<String> callback) {
        // Code 4 with an empty payload and the type 5 key. This request's callback only logs; any
        // reply is handled by handleResponse.
        sendProtocolRequest(new ProtocolRequest.ProtocolRequestBuilder()
            .setCode(4)
            .setInput(new byte[0])
            .setSubCode(0)
            .setSecurityInput(null)
            .setSubInput(getSecretKey5())
            .setSecurityFlag(5)
            .setCallback(new CompletionCallback() {
                @Override
                public void onSuccess() {
                    L.d(P1SecurityDelegate.TAG8, "onCommandSuccess() called");
                }

                @Override
                public void onError(Exception e) {
                    L.e(P1SecurityDelegate.TAG8, "onError: " + e.getMessage());
                }
            }).build());
    }

    @Override
    public boolean supportsOta() {
        return true;
    }

    @Override
    public void sendDps(DpPackageEncoder.DpEncodeResult dpsData, final ResultCallback<Boolean> callback) {
        List dpIds = dpsData.dpIds;
        // All three lists must be non-null and dpIds non-empty; otherwise the caller gets error
        // 10010 and nothing is sent. The lists are indexed together, so they are expected to have
        // the same length.
        if (dpIds != null && dpsData.dpTypes != null && dpsData.dpValues != null && dpIds.size() != 0) {
            for (int i = 0; i < dpsData.dpTypes.size(); ++i) {
                // For entries of type 2, reversalByteArray is applied to the value object before
                // getData() is read below, so this loop must stay ahead of the copy loop.
                if (dpsData.dpTypes.get(i) == 2) {
                    dpsData.dpValues.get(i).reversalByteArray();
                }
            }
            // Values and their lengths are copied into parallel arrays, the form the native
            // combine call takes alongside the id and type arrays.
            byte[][] values = new byte[dpsData.dpValues.size()][];
            int[] lengths = new int[dpsData.dpValues.size()];
            for (int i = 0; i < dpsData.dpValues.size(); ++i) {
                values[i] = dpsData.dpValues.get(i).getData();
                lengths[i] = dpsData.dpValues.get(i).getLen();
            }
            byte[] payload = BLEJniLib.getInstance().getCombineDpsNoEncrypt(PackageListUtils.toIntArray(dpsData.dpIds),
                PackageListUtils.toIntArray(dpsData.dpTypes), lengths, values);
            // Code 2 with the payload length as its sub code. The caller's callback is completed
            // from the command result, with 10010 on error.
            sendProtocolRequest(new ProtocolRequest.ProtocolRequestBuilder()
                .setCode(2)
                .setInput(payload)
                .setSubCode(payload.length)
                .setSecurityInput(null)
                .setSubInput(getSecretKey5())
                .setSecurityFlag(5)
                .setCallback(new CompletionCallback() {
                    @Override
                    public void onSuccess() {
                        L.d(P1SecurityDelegate.TAG8, "onCommandSuccess: ");
                        if (callback != null) {
                            callback.onSuccess(true);
                        }
                    }

                    @Override
                    public void onError(Exception e) {
                        L.e(P1SecurityDelegate.TAG8, "onError: " + e.getMessage());
                        if (callback != null) {
                            callback.onError(10010, e.getMessage());
                        }
                    }
                }).build());
        } else {
            L.e(P1SecurityDelegate.TAG8, "sendDps dpIdList is empty");
            if (callback != null) {
                callback.onError(10010, "no dps or dps is invalid");
            }
        }
    }

    @Override
    public void queryState(ResultCallback<Boolean> callback) {
        // Same request as sendStateQuery.
        sendStateQuery(callback);
    }

    /**
     * Acknowledges a type 3 DP report with an empty code 3 command.
     */
    private void sendDpReportAck() {
        sendProtocolRequest(new ProtocolRequest.ProtocolRequestBuilder()
            .setCode(3)
            .setInput(new byte[0])
            .setSubCode(0)
            .setSecurityInput(null)
            .setSubInput(getSecretKey5())
            .setSecurityFlag(5)
            .setCallback(new CompletionCallback() {
                @Override
                public void onSuccess() {
                    L.d(P1SecurityDelegate.TAG8, "onCommandSuccess() called");
                }

                @Override
                public void onError(Exception e) {
                    L.e(P1SecurityDelegate.TAG8, "onError: " + e.getMessage());
                }
            }).build());
    }

    private void sendSwitchFlag(boolean flag) {
        // Two-byte payload: prefix -123 (0x85, equal to incoming sub type 133), then 0 when a DP
        // was delivered or 1 when it was not.
        byte[] payload = new byte[1];
        payload[0] = -123;
        byte[] facts = new byte[1];
        if (flag) {
            facts[0] = 0;
        } else {
            facts[0] = 1;
        }
        byte[] concatenated = ByteUtils2.concatBytes(payload, facts);
        sendProtocolRequest(new ProtocolRequest.ProtocolRequestBuilder()
            .setCode(10)
            .setInput(concatenated)
            .setSubCode(concatenated.length)
            .setSecurityInput(null)
            .setSubInput(getSecretKey5())
            .setSecurityFlag(5)
            .setCallback(new CompletionCallback() {
                @Override
                public void onSuccess() {
                    L.d(P1SecurityDelegate.TAG8, "onCommandSuccess() called");
                }

                @Override
                public void onError(Exception e) {
                    L.e(P1SecurityDelegate.TAG8, "onError: " + e.getMessage());
                }
            }).build());
    }

    @Override
    public void sendStateQuery(final ResultCallback<Boolean> callback) {
        // Code 6 with an empty payload. Success means the command completed, and the callback then
        // receives true rather than any device state.
        sendProtocolRequest(new ProtocolRequest.ProtocolRequestBuilder()
            .setCode(6)
            .setInput(new byte[0])
            .setSubCode(0)
            .setSecurityInput(null)
            .setSubInput(getSecretKey5())
            .setSecurityFlag(5)
            .setCallback(new CompletionCallback() {
                @Override
                public void onSuccess() {
                    L.d(P1SecurityDelegate.TAG8, "onCommandSuccess: ");
                    if (callback != null) {
                        callback.onSuccess(true);
                    }
                }

                @Override
                public void onError(Exception e) {
                    L.e(P1SecurityDelegate.TAG8, "onError: " + e.getMessage());
                    if (callback != null) {
                        callback.onError(10010, e.getMessage());
                    }
                }
            }).build());
    }

    @Override
    public void startOta(BleRawData otaResource, StatusCallback callback) {
        // A new upgrader is built before the device is asked with code 12; the transfer itself
        // starts only when a type 12 reply with status 0 reaches handleResponse.
        super.startOta(otaResource, callback);
        upgrader = new OtaUpgrader(otaResource.data);
        requestUpgrade();
    }

    private void sendTimestampMillis(long utcMillis) {
        String timeStr = String.valueOf(utcMillis);
        // left-pad the millisecond timestamp to 13 digits
        StringBuilder timeBuilder = new StringBuilder(timeStr);
        int pad = timeStr.length();
        // For example, 123 becomes "0000000000123". Millisecond epoch values of 13 digits pass
        // unchanged, and longer strings are not cut.
        while (pad < 13) {
            timeBuilder.insert(0, "0");
            ++pad;
        }
        // Digits go out as text bytes, one byte per digit.
        byte[] timeBytes = ByteUtils.encodeUtf8(timeBuilder.toString());
        String timezoneOffset = TimeZoneUtils.getTimeZoneOffsetHours();
        // The timezone offset string is decoded as hex, so each pair of characters becomes one
        // byte.
        byte[] tzBytes = ByteUtils3.hexToBytes(timezoneOffset);
        byte[] cmdPrefix = new byte[1];
        cmdPrefix[0] = -127;
        // Payload is prefix -127 (0x81, equal to incoming sub type 129), then the 13 digit bytes,
        // then the timezone bytes; it is sent as code 10 with the type 5 key.
        byte[] payload = ByteUtils2.concatBytes(cmdPrefix, ByteUtils2.concatBytes(timeBytes, tzBytes));
        sendProtocolRequest(new ProtocolRequest.ProtocolRequestBuilder()
            .setCode(10)
            .setInput(payload)
            .setSubCode(payload.length)
            .setSecurityInput(null)
            .setSubInput(getSecretKey5())
            .setSecurityFlag(5)
            .setCallback(new CompletionCallback() {
                @Override
                public void onSuccess() {
                    L.d(P1SecurityDelegate.TAG8, "onCommandSuccess() called");
                }

                @Override
                public void onError(Exception e) {
                    L.e(P1SecurityDelegate.TAG8, "onError: " + e.getMessage());
                }
            }).build());
    }

    private void sendDateTime(long utcMillis) {
        // Fields are read in the default time zone, because Calendar.getInstance() uses it.
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(utcMillis);
        // Each field must fit one byte. The year is stored as an offset from 2000, Calendar.MONTH
        // counts from 0 and is shifted to 1..12, and DAY_OF_WEEK runs 1 (Sunday) to 7 and becomes
        // 0..6.
        int year = cal.get(Calendar.YEAR) - 2000;
        int month = cal.get(Calendar.MONTH) + 1;
        int day = cal.get(Calendar.DAY_OF_MONTH);
        int hour = cal.get(Calendar.HOUR_OF_DAY);
        int min = cal.get(Calendar.MINUTE);
        int sec = cal.get(Calendar.SECOND);
        int dow = cal.get(Calendar.DAY_OF_WEEK) - 1;
        // Seven bytes: year, month, day, hour, minute, second, weekday. Each cast keeps only the
        // low 8 bits of its value.
        byte[] datePayload = new byte[7];
        datePayload[0] = (byte) year;
        datePayload[1] = (byte) month;
        datePayload[2] = (byte) day;
        datePayload[3] = (byte) hour;
        datePayload[4] = (byte) min;
        datePayload[5] = (byte) sec;
        datePayload[6] = (byte) dow;
        String timezoneOffset = TimeZoneUtils.getTimeZoneOffsetHours();
        byte[] tzBytes = ByteUtils3.hexToBytes(timezoneOffset);
        byte[] cmdPrefix = new byte[1];
        // Prefix -126 (0x82, equal to incoming sub type 130). The full payload is 1 + 7 bytes plus
        // the timezone bytes.
        cmdPrefix[0] = -126;
        byte[] payload = ByteUtils2.concatBytes(cmdPrefix, ByteUtils2.concatBytes(datePayload, tzBytes));
        sendProtocolRequest(new ProtocolRequest.ProtocolRequestBuilder()
            .setCode(10)
            .setInput(payload)
            .setSubCode(payload.length)
            .setSecurityInput(null)
            .setSubInput(getSecretKey5())
            .setSecurityFlag(5)
            .setCallback(new CompletionCallback() {
                @Override
                public void onSuccess() {
                    L.d(P1SecurityDelegate.TAG8, "onCommandSuccess() called");
                }

                @Override
                public void onError(Exception e) {
                    L.e(P1SecurityDelegate.TAG8, "onError: " + e.getMessage());
                }
            }).build());
    }

    @Override
    public void setDataChannelListener(DataChannelListener listener) {
        dataChannel.openDataChannel(listener);
    }

    @Override
    public void handleOption(MeshResultHolder response, ResultCallback<Boolean> callback) {
        // Option type 0 with a Long payload sends the millisecond timestamp, and type 1 with a
        // Long sends the broken-down date; any other type or payload sends nothing.
        if (response.getType() == 0) {
            if (response.getPayload() instanceof Long) {
                sendTimestampMillis((Long) response.getPayload());
            }
        } else if (response.getType() == 1 && response.getPayload() instanceof Long) {
            sendDateTime((Long) response.getPayload());
        }
    }

    @Override
    public void reset() {
        // Only the data channel is stopped; upgrader and authInfo are not touched here.
        dataChannel.stop();
    }

    /**
     * Asks the device to accept an upgrade with code 12 and an empty payload; its decision comes
     * back as message type 12.
     */
    public void requestUpgrade() {
        sendProtocolRequest(new ProtocolRequest.ProtocolRequestBuilder()
            .setCode(12)
            .setInput(new byte[0])
            .setSubCode(0)
            .setSecurityInput(null)
            .setSubInput(getSecretKey5())
            .setSecurityFlag(5)
            .setCallback(new CompletionCallback() {
                @Override
                public void onSuccess() {
                    L.d(P1SecurityDelegate.TAG8, "onCommandSuccess() called");
                }

                @Override
                public void onError(Exception e) {
                    L.e(P1SecurityDelegate.TAG8, "onError: " + e.getMessage());
                }
            }).build());
    }

    /**
     * One step of the transfer loop. It reports progress, then sends the next pending chunk. When
     * no chunk is pending, it sends instead the native send-over request built from the firmware
     * type, offset and length.
     */
    private void startUpgrade() {
        onOtaPercentUpdate(upgrader.getProgressPercent());
        byte[] nextChunk = upgrader.getPendingRequest();
        XRequest uploadReq;
        if (nextChunk == null) {
            byte[] rawData = BLEJniLib.getInstance().getUpgradeSendOverRequest(upgrader.getFirmwareType(),
                upgrader.getOffset(), upgrader.getSendLength());
            uploadReq = new XRequest(rawData, new CompletionCallback() {
                @Override
                public void onSuccess() {
                }

                @Override
                public void onError(Exception e) {
                    onOtaError2(304, "send Error");
                }
            });
        } else {
            // A chunk's success schedules the next startUpgrade through UpgradeRetryTask. The
            // send-over request ends the loop: its success does nothing, and the final result
            // arrives as a BLEOtaBean.
            uploadReq = new XRequest(nextChunk, new UpgradeRequestCallback(P1SecurityDelegate.this));
        }
        // Upgrade data is written with sendRequest straight to SERVICE_1912/CHAR_2B12, not through
        // sendProtocolRequest.
        uploadReq.setServiceUuid(BleUuids.SERVICE_1912);
        uploadReq.setCharacteristicUuid(BleUuids.CHAR_2B12);
        sendRequest(uploadReq);
    }

    /**
     * Static entry point that lets UpgradeRetryTask reach the private startUpgrade.
     */
    public static void runUpgrade(P1SecurityDelegate delegate) {
        delegate.startUpgrade();
    }
}
