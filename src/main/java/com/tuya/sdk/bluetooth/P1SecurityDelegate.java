/*
 * Drives a Bluetooth LE device protocol in which each command is an X1Request with a numeric code,
 * a payload and a key that deviceConfig supplies by security flag, sent through sendRequest.
 * Notifications arrive in onDataReceived, where the native parser turns them into response beans.
 * handleResponse then dispatches each bean by type and subtype to inherited callbacks, data-point
 * handlers or replies such as the auth and switch-setting requests. A firmware upgrade runs in
 * order: onOtaStart stores the firmware and sends code 12, and a type 12 reply with result 0
 * starts sendUpgradeRequest. After that, each written packet schedules the next one 30 ms later,
 * and a BLEOtaBean ends the upgrade.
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
import com.tuya.sdk.ble.core.channel.ChannelController;
import com.tuya.sdk.ble.core.ota.BLEUpgradeDataModel;
import com.tuya.sdk.ble.service.request.XRequest;
import com.tuya.smart.android.ble.api.DataChannelListener;
import com.tuya.smart.android.common.utils.L;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.UUID;

public class P1SecurityDelegate extends AbsProtocolDelegate implements BleProtocol {
    public static final String TAG = "tyble_P1SecurityDelegate";
    /**
     * Receives CHAR_2B24 notifications, gets the mac and device id after a successful pair, and is
     * opened or closed by the data-channel methods.
     */
    public ChannelController channel;
    /**
     * Passed to the native parser on every notification that is not on CHAR_2B24; the constructor
     * builds it with this delegate as its target.
     */
    public V1PlusReceiver parser;
    /**
     * Null until onOtaStart sets it. sendUpgradeRequest dereferences it, so a type 12 reply with
     * result 0 must not arrive before onOtaStart.
     */
    public BLEUpgradeDataModel upgradeInfo;

    /**
     * Static entry used by SendNextTask, which is a separate class and cannot call the private
     * sendUpgradeRequest.
     */
    public static void startUpgrade(P1SecurityDelegate p1SecurityDelegate) {
        p1SecurityDelegate.sendUpgradeRequest();
    }

    /**
     * Answers a type 3 response with an empty code 3 request under flag 5, keyed with
     * getSecretKey5.
     */
    private void sendAuthRequest() {
        sendRequest(new X1Request.X1RequestBuilder().setCode(3).setInput(new byte[0]).setSequence(0).setRandomIv(null).setSecretKey(getSecretKey5()).setSecurityFlag(5).setKeyProvider(new TagErrorCallback(TAG)).build());
    }

    /**
     * Returns the hex-decoded authKey, or an empty array when authKey is null or empty.
     */
    private byte[] getSecretKey1() {
        L.d(TAG, "getSecretKey1() called");
        if (!TextUtils.isEmpty(this.deviceConfig.authKey)) {
            return ByteCodec.hexToBytes(this.deviceConfig.authKey);
        }
        return new byte[0];
    }

    /**
     * Needs both a non-empty localKey and a non-null srand; the key is md5OrRandom over the
     * localKey bytes followed by srand. Until srand is set, every flag 5 request gets an empty
     * key.
     */
    private byte[] getSecretKey5() {
        L.d(TAG, "getSecretKey5() called");
        if (!TextUtils.isEmpty(this.deviceConfig.localKey)) {
            DeviceConfig deviceConfig = this.deviceConfig;
            if (deviceConfig.srand != null) {
                return PacketCodec.md5OrRandom(ByteUtil.concat(ByteCodec.stringToBytes(deviceConfig.localKey), this.deviceConfig.srand));
            }
        }
        return new byte[0];
    }

    /**
     * Works like flag 5 but over the decoded authKey plus srand. authKey is checked only for null,
     * so an empty authKey makes getSecretKey1 return no bytes and the digest input is srand alone.
     */
    private byte[] getSecretKey2() {
        L.d(TAG, "getSecretKey2() called");
        DeviceConfig deviceConfig = this.deviceConfig;
        if (deviceConfig.srand == null || deviceConfig.authKey == null) {
            return new byte[0];
        }
        return PacketCodec.md5OrRandom(ByteUtil.concat(getSecretKey1(), this.deviceConfig.srand));
    }

    /**
     * Derives a key from localKey without srand, so fetchDeviceInfo can use it while connecting,
     * before srand is known.
     */
    private byte[] getSecretKey4() {
        L.d(TAG, "getSecretKey4() called");
        if (!TextUtils.isEmpty(this.deviceConfig.localKey)) {
            return PacketCodec.md5OrRandom(ByteCodec.stringToBytes(this.deviceConfig.localKey));
        }
        return new byte[0];
    }

    /**
     * Not a key but the hex-decoded iv; fetchDeviceInfo passes it as randomIv for the flag 1
     * request.
     */
    private byte[] getSecretKey3() {
        if (!TextUtils.isEmpty(this.deviceConfig.iv)) {
            return ByteCodec.hexToBytes(this.deviceConfig.iv);
        }
        return new byte[0];
    }

    @Override
    public byte[] getSecretKey(int flag) {
        if (flag == 1) {
            return getSecretKey1();
        }
        if (flag == 2) {
            return getSecretKey2();
        }
        if (flag == 4) {
            return getSecretKey4();
        }
        if (flag != 5) {
            return new byte[0];
        }
        return getSecretKey5();
    }

    @Override
    public void onDataReceived(UUID service, UUID characteristic, byte[] data) {
        // Notifications on CHAR_2B24 skip the native parser and go straight to the channel
        // controller; other data is parsed into a bean, and a null parse result is dropped.
        if (BleUuids.CHAR_2B24.equals(characteristic)) {
            this.channel.onNotificationReceived(data);
            return;
        }
        Object parseReceived = BLEJniLib.getInstance().parseReceived(data, this.parser);
        if (parseReceived != null) {
            handleResponse(parseReceived);
        }
    }

    /**
     * type holds the response type, result the result or subtype; both stay -1 when a bean carries
     * none. Type 10 is split by subtype and type 12 is the OTA handshake. Every other type goes
     * through the switch.
     */
    public void handleResponse(Object response) {
        int type = -1;
        int result = -1;
        // The device-info bean has no type field, so it is mapped to type 0, and the flag is kept
        // to guard the cast in the type 0 case.
        boolean isDevInfo = response instanceof BLEDevInfoBean;
        if (isDevInfo) {
            type = 0;
        } else if (response instanceof NormalResponseBean) {
            NormalResponseBean normalResponseBean = (NormalResponseBean) response;
            type = normalResponseBean.getType();
            result = normalResponseBean.getData();
        } else if (response instanceof ExtTypeResponseBean) {
            ExtTypeResponseBean extTypeResponseBean = (ExtTypeResponseBean) response;
            type = extTypeResponseBean.type;
            result = extTypeResponseBean.subType;
        } else if (response instanceof TimeDpResponseBean) {
            TimeDpResponseBean timeDpResponseBean = (TimeDpResponseBean) response;
            type = timeDpResponseBean.type;
            result = timeDpResponseBean.subType;
        } else if (response instanceof BLEDpResponseBean) {
            // Plain data-point beans carry only a type, so result stays -1.
            BLEDpResponseBean dpResponseBean = (BLEDpResponseBean) response;
            type = dpResponseBean.getType();
        } else if (response instanceof NormalResponseSecretBean) {
            NormalResponseSecretBean normalResponseSecretBean = (NormalResponseSecretBean) response;
            type = normalResponseSecretBean.getType();
            // The data is decrypted with the flag 5 key and parsed as a decimal integer. An empty
            // decryption gives -1, while non-numeric text makes Integer.parseInt throw
            // NumberFormatException out of this method.
            String decode = BleCryptoUtil.decryptToString(normalResponseSecretBean.getData(), getSecretKey(5), false);
            if (TextUtils.isEmpty(decode)) {
                result = -1;
            } else {
                result = Integer.parseInt(decode);
            }
        } else if (response instanceof BLEOtaBean) {
            // OTA result beans end the upgrade here and never reach the type dispatch: status 0
            // succeeds, and 1 or any other status reports an error.
            L.d(TAG, "notify BLEOtaBean   .... status " + ((BLEOtaBean) response).getStatus());
            switch (((BLEOtaBean) response).getStatus()) {
                case 0:
                    onOtaSuccess(0);
                    return;
                case 1:
                    onOtaError2(205214, "status error");
                    return;
                default:
                    onOtaError2(205214, "status error,fail unknown");
                    return;
            }
        }
        L.d(TAG, "type  " + type + "  normalRet " + result);
        if (type != 10) {
            // Type 12 is the reply to sendKeepAlive during OTA. Result 0 starts the packet
            // transfer; any other result aborts it with that value in the message.
            if (type == 12) {
                if (result == 0) {
                    sendUpgradeRequest();
                    return;
                } else {
                    onOtaError2(205214, "upgrade reject. ret = " + String.valueOf(result));
                    return;
                }
            }
            switch (type) {
                case 0:
                    L.d(TAG, "type  FRA_QRY_DEV_INFO_RESP " + type + "  normalRet " + result);
                    if (isDevInfo) {
                        // Fields are copied into a DeviceInfoRep, with newAuthKey set and devId
                        // and mcuVersion left empty.
                        BLEDevInfoBean devInfoBean = (BLEDevInfoBean) response;
                        DeviceInfoRep deviceInfoRep = new DeviceInfoRep();
                        deviceInfoRep.deviceVersion = devInfoBean.getDeviceVersionString();
                        deviceInfoRep.protocolVersion = devInfoBean.getProtocalVersionString();
                        deviceInfoRep.srand = devInfoBean.getRandom();
                        deviceInfoRep.authKey = devInfoBean.getAuthKeyString();
                        deviceInfoRep.newAuthKey = true;
                        deviceInfoRep.devId = "";
                        deviceInfoRep.mcuVersion = "";
                        onFetchDeviceInfoSuccess(deviceInfoRep);
                        return;
                    }
                    return;
                case 1:
                    L.d(TAG, "type  PAIR_RESP " + type + "  normalRet " + result);
                    // The channel gets the mac and device id only when pairing succeeded, but
                    // onPairDeviceSuccess is called either way, with success false for a non-zero
                    // result.
                    if (result == 0) {
                        this.channel.setInfo(this.mac, this.deviceConfig.devId);
                    }
                    PairResult pairResult = new PairResult();
                    pairResult.success = result == 0;
                    onPairDeviceSuccess(pairResult);
                    return;
                case 2:
                    if (result == 0) {
                        L.d(TAG, "cmd send success ");
                        return;
                    }
                    return;
                case 3:
                    if (response instanceof BLEDpResponseBean) {
                        onDpResponse(0, 0, (BLEDpResponseBean) response);
                    }
                    // The auth request goes out for every type 3 response, even when the bean is
                    // not a data-point bean.
                    sendAuthRequest();
                    return;
                case 4:
                    if (response instanceof BLEDpResponseBean) {
                        onDpResponse(0, 0, (BLEDpResponseBean) response);
                        return;
                    }
                    return;
                default:
                    return;
            }
        } else if (result == 129) {
            // Subtypes 129 and 130 become MeshResultHolder events of type 0 and 1, the two event
            // types that send() turns into timestamp and calendar-time replies. Without a
            // deviceCallback the event is dropped.
            if (this.deviceCallback != null) {
                MeshResultHolder deviceEvent = new MeshResultHolder(0, 0);
                this.deviceCallback.onResult(deviceEvent);
                return;
            }
            return;
        } else if (result == 130) {
            if (this.deviceCallback != null) {
                MeshResultHolder deviceEvent2 = new MeshResultHolder(0, 1);
                this.deviceCallback.onResult(deviceEvent2);
                return;
            }
            return;
        } else if (result == 132) {
            // Subtype 132 opens the data channel with no listener.
            this.channel.openDataChannel(null);
            return;
        } else if (result == 133) {
            // Subtype 133 forwards the timed data point with its dpTime, then replies through
            // sendSwitchSetting with status 0 when a data point was present and 1 when it was not.
            // Any bean that is not a TimeDpResponseBean is ignored.
            if (response instanceof TimeDpResponseBean) {
                TimeDpResponseBean timeDpResponseBean = (TimeDpResponseBean) response;
                int dpTime = timeDpResponseBean.dpTime;
                BLEDpResponseBean dpResponseBean = timeDpResponseBean.dpResponseBean;
                if (dpResponseBean != null) {
                    onDpResponse(0, dpTime, dpResponseBean);
                    sendSwitchSetting(true);
                    return;
                }
                sendSwitchSetting(false);
                return;
            }
            return;
        } else {
            L.e(TAG, "onNotificationReceived: unhandled subtype  = " + result);
            return;
        }
    }

    private void sendSwitchSetting(boolean dpPresent) {
        // Builds a two-byte code 10 payload: the marker -123, which read unsigned is 133, the
        // subtype it answers, followed by the status byte. Like the other code 10 senders, it puts
        // the payload length, here 2, into the sequence field.
        byte[] marker = new byte[1];
        marker[0] = -123;
        byte[] status = new byte[1];
        if (dpPresent) {
            status[0] = 0;
        } else {
            status[0] = 1;
        }
        byte[] payload = ByteUtil.concat(marker, status);
        sendRequest(new X1Request.X1RequestBuilder().setCode(10).setInput(payload).setSequence(payload.length).setRandomIv(null).setSecretKey(getSecretKey5()).setSecurityFlag(5).setKeyProvider(new TagErrorCallback(TAG)).build());
    }

    private void sendTimestampString(long timeMillis) {
        // Sends the time as ASCII decimal milliseconds, so 42 becomes 0000000000042, and longer
        // values are not cut. The digits follow marker -127 (129 unsigned) and come before the
        // time-zone offset bytes.
        String valueOf = String.valueOf(timeMillis);
        StringBuilder sb = new StringBuilder(valueOf);
        // left-pad the millisecond timestamp to 13 digits
        for (int length = valueOf.length(); length < 13; length++) {
            sb.insert(0, "0");
        }
        byte[] timestampBytes = AsciiCodec.toAsciiBytes(sb.toString());
        byte[] timeZoneBytes = ByteUtils3.toShortBytes(TimeZoneUtils.getTimeZoneOffsetHours());
        byte[] marker = new byte[1];
        marker[0] = -127;
        byte[] payload = ByteUtil.concat(marker, ByteUtil.concat(timestampBytes, timeZoneBytes));
        sendRequest(new X1Request.X1RequestBuilder().setCode(10).setInput(payload).setSequence(payload.length).setRandomIv(null).setSecretKey(getSecretKey5()).setSecurityFlag(5).setKeyProvider(new TagErrorCallback(TAG)).build());
    }

    private void sendCalendarTime(long timeMillis) {
        // Sends seven calendar bytes after marker -126 (130 unsigned), then the time-zone bytes,
        // using the default Calendar time zone.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timeMillis);
        int year = calendar.get(1);
        // The year is one byte counted from 2000, so year 2000 plus n sends n, and offsets above
        // 127 wrap in the byte cast.
        int yearOffset = year - 2000;
        // Calendar months start at 0, so adding one sends 1 to 12.
        int month = calendar.get(2) + 1;
        int day = calendar.get(5);
        int hour = calendar.get(11);
        int minute = calendar.get(12);
        int second = calendar.get(13);
        // Calendar weekdays start at 1 for Sunday, so the sent value runs from 0 for Sunday to 6
        // for Saturday.
        int dayOfWeek = calendar.get(7) - 1;
        byte[] fields = new byte[7];
        fields[0] = (byte) yearOffset;
        fields[1] = (byte) month;
        fields[2] = (byte) day;
        fields[3] = (byte) hour;
        fields[4] = (byte) minute;
        fields[5] = (byte) second;
        fields[6] = (byte) dayOfWeek;
        byte[] timeZoneBytes = ByteUtils3.toShortBytes(TimeZoneUtils.getTimeZoneOffsetHours());
        byte[] marker = new byte[1];
        marker[0] = -126;
        byte[] payload = ByteUtil.concat(marker, ByteUtil.concat(fields, timeZoneBytes));
        sendRequest(new X1Request.X1RequestBuilder().setCode(10).setInput(payload).setSequence(payload.length).setRandomIv(null).setSecretKey(getSecretKey5()).setSecurityFlag(5).setKeyProvider(new TagErrorCallback(TAG)).build());
    }

    private void sendUpgradeRequest() {
        // Each call reports progress, then writes the next firmware packet, or the send-over
        // request with file length, index and CRC32 once getRequestPackageData returns null. Each
        // packet's success schedules the next call through UpgradeSendCallback, so packets go
        // strictly one after another.
        onOtaPercentUpdate(this.upgradeInfo.getUpgradePercent());
        XRequest xRequest;
        byte[] packet = this.upgradeInfo.getRequestPackageData();
        if (packet == null) {
            // all packets sent: finish with the "send over" request
            byte[] upgradeSendOverRequest = BLEJniLib.getInstance().getUpgradeSendOverRequest(this.upgradeInfo.getFileLength(), this.upgradeInfo.getIndex(), this.upgradeInfo.getCrc32OfFile());
            xRequest = new XRequest(upgradeSendOverRequest, new CompletionCallback() {
                @Override
                public void onError(Exception exc) {
                    P1SecurityDelegate.this.onOtaError2(205214, "send Error");
                }

                // OTA success is reported only from the BLEOtaBean branch of handleResponse.
                @Override
                public void onSuccess() {
                }
            });
        } else {
            xRequest = new XRequest(packet, new P1SecurityDelegate$UpgradeSendCallback(this));
        }
        // Firmware data goes to SERVICE_1912 and CHAR_2B12 instead of the write channel set in
        // createConnectParams.
        xRequest.setServiceUuid(BleUuids.SERVICE_1912);
        xRequest.setCharUuid(BleUuids.CHAR_2B12);
        sendRequest(xRequest);
    }

    @Override
    public ChannelUuidPair createConnectParams() {
        // Writes go to 1910/2B11 and notifications are set on 1910_ALT/2B10 and 1920_ALT/2B24.
        // This delegate receives both data and status, and the timeout is 40000 ms.
        return new ChannelUuidPair.ChannelConfigBuilder().setMac(this.mac).setWriteChannel(new ChannelUuidPair.ChannelUuidPairEntry(BleUuids.SERVICE_1910, BleUuids.CHAR_2B11)).setNotifyChannel(new ChannelUuidPair.ChannelUuidPairEntry(BleUuids.SERVICE_1910_ALT, BleUuids.CHAR_2B10)).setNotifyChannel(new ChannelUuidPair.ChannelUuidPairEntry(BleUuids.SERVICE_1920_ALT, BleUuids.CHAR_2B24, false)).setDataListener(this).setTimeout(40000L).setChannelConfig(this.connectConfig.channelConfig).setStatusListener(this).build();
    }

    @Override
    public void fetchDeviceInfo(FetchDeviceInfoParam fetchDeviceInfoParam, ResultCallback<DeviceInfo> resultCallback) {
        super.fetchDeviceInfo(fetchDeviceInfoParam, resultCallback);
        byte[] secretKey;
        byte[] randomIv;
        int securityFlag;
        // While connecting, the request uses flag 4 with the localKey-only key and no IV;
        // otherwise it uses flag 1 with the authKey and the configured iv.
        if (fetchDeviceInfoParam.connecting) {
            securityFlag = 4;
            secretKey = getSecretKey4();
            randomIv = null;
        } else {
            secretKey = getSecretKey1();
            randomIv = getSecretKey3();
            securityFlag = 1;
        }
        sendRequest(new X1Request.X1RequestBuilder().setCode(0).setInput(new byte[0]).setSequence(0).setSecretKey(secretKey).setRandomIv(randomIv).setSecurityFlag(securityFlag).setKeyProvider(new CompletionCallback() {
            @Override
            public void onError(Exception exc) {
                P1SecurityDelegate p1SecurityDelegate = P1SecurityDelegate.this;
                p1SecurityDelegate.onFetchDeviceInfoError(205204, "FETCH_DEVICE_INFO_ERROR");
            }

            // The device info itself comes back as a type 0 response in handleResponse.
            @Override
            public void onSuccess() {
            }
        }).build());
    }

    @Override
    public void pairDevice2(PairParam pairParam, ResultCallback<PairResult> resultCallback) {
        super.pairDevice2(pairParam, resultCallback);
        // The payload is the uuid bytes followed by the loginKey bytes. A reconnect uses the flag
        // 5 key, while first pairing uses the flag 2 key built from authKey and srand.
        byte[] uuidBytes = ByteCodec.stringToBytes(pairParam.uuid);
        byte[] loginKeyBytes = ByteCodec.stringToBytes(pairParam.loginKey);
        ArrayList parts = new ArrayList();
        parts.add(uuidBytes);
        parts.add(loginKeyBytes);
        byte[] payload = ByteUtil.concatAll(parts);
        sendRequest(new X1Request.X1RequestBuilder().setCode(1).setInput(payload).setSequence(payload.length).setSecretKey(pairParam.reconnect ? getSecretKey5() : getSecretKey2()).setSecurityFlag(pairParam.reconnect ? 5 : 2).setKeyProvider(new TagErrorCallback(TAG)).build());
    }

    @Override
    public void syncAllDps(final ResultCallback<String> resultCallback) {
        sendRequest(new X1Request.X1RequestBuilder().setCode(4).setInput(new byte[0]).setSequence(0).setRandomIv(null).setSecretKey(getSecretKey5()).setSecurityFlag(5).setKeyProvider(new CompletionCallback() {
            @Override
            public void onError(Exception exc) {
                L.e(TAG, "onError: " + exc.getMessage());
                if (resultCallback != null) {
                    resultCallback.onError(205200, "SEND_COMMAND_ERROR");
                }
            }

            // Success only means the request was written; the callback gets an empty string, not
            // the data points.
            @Override
            public void onSuccess() {
                L.d(TAG, "onCommandSuccess() called");
                if (resultCallback != null) {
                    resultCallback.onSuccess("");
                }
            }
        }).build());
    }

    @Override
    public boolean isSupported() {
        return true;
    }

    @Override
    public void sendDps(DpRequestBuilder.ParsedDps dpsParam, final ResultCallback<Boolean> resultCallback) {
        // Requires non-null id, type and package lists and at least one id; otherwise
        // DPS_IS_INVALID is reported and nothing is sent.
        if (dpsParam.dpIds != null && dpsParam.dpTypes != null && dpsParam.dpPackages != null && dpsParam.dpIds.size() != 0) {
            // values of type 2 are sent with reversed byte order
            for (int i = 0; i < dpsParam.dpTypes.size(); i++) {
                if (dpsParam.dpTypes.get(i).intValue() == 2) {
                    dpsParam.dpPackages.get(i).reversalByteArray();
                }
            }
            // Each package's bytes and length go in parallel arrays, with the ids and types, to
            // getCombineDpsNoEncrypt. Its output becomes a code 2 request keyed with
            // getSecretKey5.
            byte[][] datas = new byte[dpsParam.dpPackages.size()][];
            int[] lengths = new int[dpsParam.dpPackages.size()];
            for (int i = 0; i < dpsParam.dpPackages.size(); i++) {
                datas[i] = dpsParam.dpPackages.get(i).getData();
                lengths[i] = dpsParam.dpPackages.get(i).getLen();
            }
            byte[] combineDpsNoEncrypt = BLEJniLib.getInstance().getCombineDpsNoEncrypt(PackageListUtils.toIntArray(dpsParam.dpIds), PackageListUtils.toIntArray(dpsParam.dpTypes), lengths, datas);
            sendRequest(new X1Request.X1RequestBuilder().setCode(2).setInput(combineDpsNoEncrypt).setSequence(combineDpsNoEncrypt.length).setRandomIv(null).setSecretKey(getSecretKey5()).setSecurityFlag(5).setKeyProvider(new CompletionCallback() {
                @Override
                public void onError(Exception exc) {
                    L.e(TAG, "onError: " + exc.getMessage());
                    if (resultCallback != null) {
                        resultCallback.onError(205200, "SEND_COMMAND_ERROR");
                    }
                }

                @Override
                public void onSuccess() {
                    if (resultCallback != null) {
                        resultCallback.onSuccess(true);
                    }
                }
            }).build());
            return;
        }
        L.e(TAG, "sendDps dpIdList is empty");
        if (resultCallback != null) {
            resultCallback.onError(205203, "DPS_IS_INVALID");
        }
    }

    @Override
    public void unbindDevice(ResultCallback<Boolean> resultCallback) {
        // Unbinding sends the same code 6 request as a reset.
        resetDevice(resultCallback);
    }

    @Override
    public void resetDevice(final ResultCallback<Boolean> resultCallback) {
        sendRequest(new X1Request.X1RequestBuilder().setCode(6).setInput(new byte[0]).setSequence(0).setRandomIv(null).setSecretKey(getSecretKey5()).setSecurityFlag(5).setKeyProvider(new CompletionCallback() {
            @Override
            public void onError(Exception exc) {
                L.e(TAG, "onError: " + exc.getMessage());
                if (resultCallback != null) {
                    resultCallback.onError(205200, "SEND_COMMAND_ERROR");
                }
            }

            @Override
            public void onSuccess() {
                L.d(TAG, "onCommandSuccess: ");
                if (resultCallback != null) {
                    resultCallback.onSuccess(true);
                }
            }
        }).build());
    }

    @Override
    public void onOtaStart(OtaParam otaParam, ProgressListener progressListener) {
        super.onOtaStart(otaParam, progressListener);
        // The firmware model is created before the code 12 request is sent, since the type 12
        // reply calls sendUpgradeRequest, which reads it.
        this.upgradeInfo = new BLEUpgradeDataModel(otaParam.firmware);
        sendKeepAlive();
    }

    @Override
    public void startDataChannel(DataChannelListener dataChannelListener) {
        this.channel.openDataChannel(dataChannelListener);
    }

    @Override
    public void reset() {
        this.channel.closeDataChannel();
    }

    public P1SecurityDelegate(DeviceContext deviceContext) {
        // The parser is built with this delegate as its target; each delegate gets its own
        // controller and parser.
        super(deviceContext);
        this.channel = new ChannelController();
        this.parser = new V1PlusReceiver(this);
    }

    @Override
    public void openDataChannel(String tag, int action, DataChannelListener dataChannelListener) {
        // This variant always reports FUNCTION_NOT_SUPPORT when given a listener; startDataChannel
        // is the method that opens the channel.
        if (dataChannelListener != null) {
            dataChannelListener.onFail(205201, "FUNCTION_NOT_SUPPORT");
        }
    }

    @Override
    public void send(MeshResultHolder deviceEvent, ResultCallback<Boolean> resultCallback) {
        // Event type 0 with a Long payload sends the ASCII timestamp, and type 1 sends calendar
        // fields. Any other event or payload is ignored, and resultCallback is never called, not
        // even on success.
        if (deviceEvent.getType() == 0) {
            if (deviceEvent.getPayload() instanceof Long) {
                sendTimestampString(((Long) deviceEvent.getPayload()).longValue());
            }
        } else if (deviceEvent.getType() == 1 && (deviceEvent.getPayload() instanceof Long)) {
            sendCalendarTime(((Long) deviceEvent.getPayload()).longValue());
        }
    }

    public void sendKeepAlive() {
        // Empty code 12 request under flag 5. onOtaStart sends it, and a type 12 reply with result
        // 0 starts the packet transfer.
        sendRequest(new X1Request.X1RequestBuilder().setCode(12).setInput(new byte[0]).setSequence(0).setRandomIv(null).setSecretKey(getSecretKey5()).setSecurityFlag(5).setKeyProvider(new TagErrorCallback(TAG)).build());
    }
}
