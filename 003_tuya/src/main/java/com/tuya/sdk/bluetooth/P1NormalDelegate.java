/*
 * Drives one BLE device: requests are built as frames by BLEJniLib and sent through sendRequest,
 * while device notifications arrive in onNotify, are parsed into response beans and dispatched by
 * handleResponse. Most flows are request/reply chains in which a reply type triggers the next
 * send: device info, set password then pair, dp reports with acknowledgements, and firmware
 * upgrades. Upgrade state lives in upgradeInfo and otaFile, both created by startOta before the
 * upgrade request goes out. The OTA version in the device's reply chooses between a timed chunk
 * loop over a dedicated characteristic and the indexed OTA 2.0 exchange. Notifications on
 * CHAR_2B24 bypass the parser and go to the channel controller.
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
import com.tuya.sdk.ble.core.bean.OTA2AccessBean;
import com.tuya.sdk.ble.core.bean.OTA2IndexBean;
import com.tuya.sdk.ble.core.bean.RequestPackage;
import com.tuya.sdk.ble.core.bean.TimeDpResponseBean;
import com.tuya.sdk.ble.core.packet.bean.DeviceInfoRep;
import com.tuya.sdk.ble.service.request.XRequest;
import com.tuya.smart.android.ble.api.DataChannelListener;
import com.tuya.smart.android.common.utils.L;

import java.util.Calendar;
import java.util.List;
import java.util.UUID;

public class P1NormalDelegate extends AbsProtocolDelegate implements BleDeviceOperation {
    public static final String TAG7 = "tyble_P1NormalDelegate";
    /**
     * Receives notifications from CHAR_2B24 and runs the data channel; a successful pair hands it
     * the mac and login key, and reset stops it.
     */
    public ChannelController channel;
    /**
     * Chunk source for the upgrade path taken when the device reports an OTA version other than 3;
     * null until startOta.
     */
    public OtaUpgrader upgradeInfo;
    /**
     * File model for the OTA version 3 exchange (packet size, file info, offset index, data
     * packets and progress); null until startOta.
     */
    public OtaDataModel otaFile;
    /**
     * Passed to BLEJniLib.parseReceived for every notification outside CHAR_2B24.
     */
    public PlainDataReceiver parser;


    /**
     * Both helpers exist from construction, so onNotify, setDataChannelListener and reset can use
     * them before any session work.
     */
    public P1NormalDelegate(String uuid) {
        super(uuid);
        channel = new ChannelController();
        parser = new PlainDataReceiver(this);

    }

    /**
     * Concatenates authInfo.sessionKey and the bytes of authInfo.devId, session key first, and
     * hands the result to the native madeSessionKey, which fills a 16-byte key. Returns null when
     * devId is empty or the stored session key is null; sendPairRequest and sendDps pass that null
     * on to BLEJniLib, while getSessionKey replaces it.
     */
    private byte[] generateSessionKey() {
        if (!TextUtils.isEmpty(authInfo.devId) && authInfo.sessionKey != null) {
            byte[] secKey = this.authInfo.sessionKey;
            // getBytes() uses the platform default charset, so a devId with non-ASCII characters
            // gives charset-dependent bytes.
            byte[] devData = this.authInfo.devId.getBytes();
            byte[] keyString = new byte[secKey.length + devData.length];
            System.arraycopy(secKey, 0, keyString, 0, secKey.length);
            System.arraycopy(devData, 0, keyString, secKey.length, devData.length);

            // only the first 12 bytes of the combined key material are used
            byte[] sessionKey = new byte[16];
            BLEJniLib.madeSessionKey(keyString, 12, sessionKey);
            return sessionKey;
        }
        return null;
    }

    /**
     * Pair frames carry uuid, devId and the derived session key, which is null if auth info is
     * incomplete.
     */
    private void sendPairRequest() {
        List<RequestPackage> request = BLEJniLib.getInstance().getPairRequest(this.authInfo.uuid, authInfo.devId, generateSessionKey());
        sendPackages(request);
    }


    /**
     * Sent first when pairing without autoConnect; a successful type-5 reply in handleResponse
     * then chains sendPairRequest.
     */
    private void sendSetPasswordRequest() {
        List<RequestPackage> request = BLEJniLib.getInstance().getSetPasswordRequest(authInfo.devId);
        sendPackages(request);
    }


    /**
     * Acknowledges a type-3 dp report; handleResponse sends it after every type-3 response.
     */
    private void sendReplayAckRequest() {
        List<RequestPackage> ack = BLEJniLib.getInstance().getReplayAckRequest();
        sendPackages(ack);
    }

    /**
     * Replies to a timestamped dp report (extended subtype 133) with extended frame 0x85, which is
     * also 133: a one-byte payload of 0 when the report carried dp data, 1 when it did not.
     */
    private void sendAckResult(boolean b) {
        byte[] arr;
        if (b) {
            arr = new byte[1];
            arr[0] = 0;
        } else {
            arr = new byte[1];
            arr[0] = 1;
        }
        List<RequestPackage> frame = BLEJniLib.getInstance().generateExtRequest(0x85, arr);
        sendPackages(frame);
    }


    /**
     * Sends the timestamp as decimal digits left-padded with zeros to 13 characters, followed by
     * the time zone offset from TimeZoneUtils as short bytes, in extended frame 0x81. For example
     * 123456789 becomes "0000123456789"; a value with 13 or more digits is sent unchanged.
     */
    private void sendTimeString(long timestamp) {
        String timestampStr = String.valueOf(timestamp);

        StringBuilder sb = new StringBuilder(timestampStr);
        int len = timestampStr.length();
        for (; len < 13; len++) {
            sb.insert(0, "0");
        }
        byte[] s = ByteUtils.encodeUtf8(sb.toString());
        byte[] tz = ByteUtils3.toShortBytes(TimeZoneUtils.getTimeZoneOffsetHours());
        byte[] packet = ByteUtils2.concatBytes(s, tz);

        List<RequestPackage> frame = BLEJniLib.getInstance().generateExtRequest(0x81, packet);
        sendPackages(frame);
    }


    /**
     * Sends the calendar fields of the timestamp in the default time zone as seven single bytes
     * (year, month, day, hour, minute, second, weekday) plus the time zone offset, in extended
     * frame 0x82.
     */
    private void sendDateTime(long timestamp) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timestamp);

        // A year of 2000 + n is sent as n; the cast keeps only the low 8 bits.
        int year = calendar.get(Calendar.YEAR) - 2000;
        // Calendar months start at 0, so January is sent as 1.
        int month = calendar.get(Calendar.MONTH) + 1;
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);
        int second = calendar.get(Calendar.SECOND);
        // DAY_OF_WEEK runs from Sunday = 1 to Saturday = 7, so this byte is 0 for Sunday through 6
        // for Saturday.
        int weekDayOfChina = calendar.get(Calendar.DAY_OF_WEEK) - 1;

        byte[] packet = new byte[7];
        packet[0] = (byte) year;
        packet[1] = (byte) month;
        packet[2] = (byte) day;
        packet[3] = (byte) hour;
        packet[4] = (byte) minute;
        packet[5] = (byte) second;
        packet[6] = (byte) weekDayOfChina;

        byte[] tz = ByteUtils3.toShortBytes(TimeZoneUtils.getTimeZoneOffsetHours());
        packet = ByteUtils2.concatBytes(packet, tz);

        List<RequestPackage> frame = BLEJniLib.getInstance().generateExtRequest(0x82, packet);
        sendPackages(frame);
    }


    /**
     * Merges the package list into one XRequest; the outcome only goes to the log, so callers
     * using this get no success or failure signal.
     */
    private void sendPackages(List<RequestPackage> list) {
        sendRequest(new XRequest(PackageListUtils.toByteArrays(list), new CompletionCallback() {
            @Override
            public void onSuccess() {
                L.d(TAG7, "onCommandSuccess: ");
            }

            @Override
            public void onError(Exception e) {
                L.e(TAG7, "onError: " + e.getMessage());
            }
        }));
    }

    /**
     * Sends one step of the chunked upgrade. A null from getFirmwareData means no chunk is left,
     * so the send-over request with version code, firmware type and send-over data goes out
     * instead and only its failure is reported. Otherwise the chunk is sent with SendOverCallback,
     * which schedules the next call of this method 20 ms after each successful write, so the
     * upload repeats until the data runs out. Progress is reported before each step.
     */
    private void sendFirmwareChunk() {
        onOtaPercentUpdate(upgradeInfo.getPercent());
        XRequest request;
        byte[] arr = upgradeInfo.getFirmwareData();
        if (arr == null) {
            byte[] data = BLEJniLib.getInstance().getUpgradeSendOverRequest(upgradeInfo.getVersionCode(), upgradeInfo.getFirmwareType(), upgradeInfo.getSendOverData());
            request = new XRequest(data, new CompletionCallback() {
                @Override
                public void onSuccess() {
                }

                @Override
                public void onError(Exception e) {
                    P1NormalDelegate.this.onOtaError2(304, "send Error");
                }
            });
        } else {
            request = new XRequest(arr, new SendOverCallback(this));
        }

        // Chunk and send-over frames are both written to CHAR_2B12 of SERVICE_1912 rather than
        // going through sendPackages.
        request.setServiceUuid(BleUuids.SERVICE_1912);
        request.setCharacteristicUuid(BleUuids.CHAR_2B12);
        sendRequest(request);
    }

    /**
     * First step of the OTA version 3 exchange: sends the file info that otaFile builds from
     * otaInfo.fileInfo; the device answers with type 13.
     */
    private void sendOta2FileInfoRequest() {
        byte[] info = otaFile.buildFileInfoPackage(otaInfo.fileInfo);
        List<RequestPackage> packet = BLEJniLib.getInstance().getOTA2FileInfo(info, info.length);
        sendPackages(packet);
    }

    /**
     * Sends the index otaFile derives from the device's type-13 answer, as little-endian int
     * bytes; a successful type-14 reply then starts sendOta2Data.
     */
    private void sendOta2FileOffset(OTA2AccessBean ref) {
        int idx = otaFile.getFileAccessIndex(ref);
        byte[] indexBytes = ByteUtils3.intToBytesLE(idx);
        List<RequestPackage> fileOffset = BLEJniLib.getInstance().getOTA2FileOffset(indexBytes);
        sendPackages(fileOffset);
    }


    /**
     * Each call sends one data package from otaFile, or the send-over frame when getRequestPackage
     * returns null; the next call comes from a successful type-11 or type-14 reply in
     * handleResponse.
     */
    private void sendOta2Data() {
        byte[] requestPackage = otaFile.getRequestPackage();
        onOtaPercentUpdate(otaFile.getProgress());
        List<RequestPackage> pkgs;
        if (requestPackage != null) {
            pkgs = BLEJniLib.getInstance().getOTA2FileData(requestPackage);
            L.d(TAG7, "otaV2SendData " + pkgs.size());
        } else {
            pkgs = BLEJniLib.getInstance().getOTA2FileDataSendOver();
        }
        sendPackages(pkgs);
    }

    /**
     * Static entry so ContinueSendRunnable can reach the private sendFirmwareChunk.
     */
    public static void continueSend(P1NormalDelegate oo) {
        oo.sendFirmwareChunk();
    }

    /**
     * The argument is not used; a missing key is returned as an empty array so callers never get
     * null.
     */
    @Override
    public byte[] getSessionKey(int i) {
        byte[] key = generateSessionKey();
        return key != null ? key : new byte[0];
    }


    /**
     * Notifications from CHAR_2B24 go straight to the channel controller; all others are parsed
     * natively with parser, and a null parse result is dropped without dispatch.
     */
    @Override
    public void onNotify(UUID service, UUID characteristic, byte[] value) {
        if (BleUuids.CHAR_2B24.equals(characteristic)) {
            channel.onNotificationReceived2(value);
        } else {
            Object resp = BLEJniLib.getInstance().parseReceived(value, parser);
            if (resp != null) {
                handleResponse(resp);
            }
        }
    }

    /**
     * Works in two stages: first each bean class is mapped to a frame type and a result value
     * normalRet, both -1 by default, then the switch acts on the type. Device info beans get type
     * 0; dp report beans set only the type, so normalRet stays -1; an object of any other class
     * keeps type -1 and falls to default. OTA status beans are handled and returned before the
     * switch.
     */
    public void handleResponse(Object response) {
        int type = -1;
        int normalRet = -1;
        boolean deviceInfo = response instanceof BLEDevInfoBean;
        BLEDevInfoBean bean;
        NormalResponseBean normalResponse;
        ExtTypeResponseBean extResponse;
        String resultString;
        if (deviceInfo) {
            type = 0;
        } else if (response instanceof NormalResponseBean) {
            normalResponse = (NormalResponseBean) response;
            type = normalResponse.getType();
            normalRet = normalResponse.getData();
        } else if (response instanceof ExtTypeResponseBean) {
            extResponse = (ExtTypeResponseBean) response;
            type = extResponse.type;
            normalRet = extResponse.subType;
        } else if (response instanceof TimeDpResponseBean) {
            TimeDpResponseBean dp = (TimeDpResponseBean) response;
            type = dp.type;
            normalRet = dp.subType;
        } else if (response instanceof BLEDpResponseBean) {
            BLEDpResponseBean dpResponse = (BLEDpResponseBean) response;
            type = dpResponse.getType();
        } else if (response instanceof NormalResponseSecretBean) {
            NormalResponseSecretBean secret = (NormalResponseSecretBean) response;
            type = secret.getType();
            // The session key argument is ignored by getSessionKey. An empty decrypted string maps
            // to -1; text that is not a decimal int makes parseInt throw NumberFormatException.
            resultString = BleCryptoUtil.decryptToString(secret.getData(), getSessionKey(0x05), false);
            if (TextUtils.isEmpty(resultString)) {
                normalRet = -1;
            } else {
                normalRet = Integer.parseInt(resultString);
            }
        } else if (response instanceof BLEOtaBean) {
            L.d(TAG7, "notify BLEOtaBean   .... status " + ((BLEOtaBean) response).getStatus());
            int status = ((BLEOtaBean) response).getStatus();
            // Status 0 is success; 1 and any other value both report error 304, only the message
            // differs.
            if (status != 0) {
                if (status != 1) {
                    onOtaError2(304, "status error,fail unknown");
                } else {
                    onOtaError2(304, "status error");
                }
            } else {
                onOtaSuccess(0);
            }
            // Returns here so the OTA status never reaches the switch, where type would still be
            // -1.
            return;
        } else if (response instanceof OTA2AccessBean) {
            OTA2AccessBean access = (OTA2AccessBean) response;
            type = access.getType();
            normalRet = access.getStatus();
        } else if (response instanceof OTA2IndexBean) {
            OTA2IndexBean index = (OTA2IndexBean) response;
            type = index.getType();
            normalRet = index.getStatus();
        }
        L.d(TAG7, "type  " + type + "  normalRet " + normalRet);
        switch (type) {
            // password set response
            case 5:
                L.d(TAG7, "type  FRM_PWD_SET_RESP " + type + "  normalRet " + normalRet);
                // A rejected password set ends pairing with error 115; success continues with the
                // pair request, completing the non-autoConnect path.
                if (normalRet == 0) {
                    sendPairRequest();
                } else {
                    onPairDeviceError(115, "CONFIG_DEVICE_RESET_PWD_ERROR");
                }

                break;
            // pair response
            case 1:
                L.d(TAG7, "type  PAIR_RESP " + type + "  normalRet " + normalRet);
                // The channel gets the mac and login key only on success, and before the result is
                // reported.
                if (normalRet == 0) {
                    channel.setUuid(this.mac, this.authInfo.loginKey);
                }
                // Both outcomes go to onPairDeviceSuccess; a failed pair is signaled by enabled =
                // false, not through the error callback.
                ToggleState result = new ToggleState();
                result.enabled = normalRet == 0;
                onPairDeviceSuccess(result);
                break;

            // upgrade start response
            case 12:
                int otaVersion;
                // The cast requires a type-12 response to be a NormalResponseBean. onOtaReady
                // hears the version first; version 3 takes the OTA 2.0 exchange (packet size from
                // the device's maximum, then file info), any other version starts the chunk loop
                // with sendFirmwareChunk.
                if (normalRet == 0) {
                    otaVersion = ((NormalResponseBean) response).getVersion();
                    L.d(TAG7, "[start][WARNING] upgrade start ,OTA version = " + otaVersion);
                    onOtaReady(otaVersion);
                    if (otaVersion == 3) {
                        NormalResponseBean tmpResponse = (NormalResponseBean) response;
                        otaFile.setPacketSize(tmpResponse.getMaximum());
                        sendOta2FileInfoRequest();
                    } else {
                        sendFirmwareChunk();
                    }
                } else {
                    onOtaError2(304, "upgrade reject. ret = " + String.valueOf(normalRet));
                }

                break;
            // OTA 2.0 result
            case 15:
                int result2 = normalRet;
                // Final result of the version 3 exchange.
                if (result2 == 0) {
                    onOtaSuccess(0);
                } else {
                    onOtaError2(304, " ota 2.0  result error ");
                }
                break;
            // OTA 2.0 index response
            case 11:
                // The cast requires a type-11 response to be an OTA2IndexBean; otaFile moves to
                // the index the device gives before the next package is sent.
                if (normalRet == 0) {
                    OTA2IndexBean otaFileIndex = (OTA2IndexBean) response;
                    otaFile.setOffsetIndex3(otaFileIndex.getIndex());
                    sendOta2Data();
                } else {
                    onOtaError2(304, "ota 2.0 upgrade can't update for index check error");
                }
                break;
            // OTA 2.0 file info response
            case 13:
                int result3 = normalRet;
                // The cast requires a type-13 response to be an OTA2AccessBean, whose contents
                // decide the file offset sent back.
                if (result3 == 0) {
                    sendOta2FileOffset((OTA2AccessBean) response);
                } else {
                    onOtaError2(304, "ota 2.0 file info check error ret = " + result3);
                }
                break;
            // OTA 2.0 file offset response
            case 14:
                if (normalRet == 0) {
                    sendOta2Data();
                } else {
                    onOtaError2(304, "send ota check data error!");
                }

                break;
            // device info response
            case 0:
                L.d(TAG7, "type  FRA_QRY_DEV_INFO_RESP " + type + "  normalRet " + normalRet);
                // Only a BLEDevInfoBean produces a result; devId and mcuVersion are set to empty
                // strings.
                if (deviceInfo) {
                    bean = (BLEDevInfoBean) response;
                    DeviceInfoRep result4 = new DeviceInfoRep();
                    result4.deviceVersion = bean.getDeviceVersionString();
                    result4.protocolVersion = bean.getProtocalVersionString();
                    result4.srand = bean.getRandom();
                    result4.authKey = bean.getAuthKeyString();
                    result4.devId = "";
                    result4.mcuVersion = "";
                    onFetchDeviceInfoSuccess(result4);
                }

                break;
            // command acknowledgement
            case 2:
                if (normalRet == 0) {
                    L.d(TAG7, "cmd send success ");
                }
                break;
            // extended frame, the subtype is carried in normalRet
            case 10:
                // Subtypes 0x81 and 0x82 match the frames sent by sendTimeString and sendDateTime;
                // each is reported to deviceListener, if set, as a MeshResultHolder whose second
                // value is the handleOption type that sent it (0 or 1).
                if (normalRet == 0x81) {
                    if (deviceListener != null) {
                        MeshResultHolder result5 = new MeshResultHolder(0, 0);
                        deviceListener.onResult(result5);
                    }
                } else if (normalRet == 0x82) {
                    if (deviceListener != null) {
                        MeshResultHolder result6 = new MeshResultHolder(0, 1);
                        deviceListener.onResult(result6);
                    }
                } else if (normalRet == 132) {
                    // Subtype 132 opens the data channel with no listener.
                    channel.openDataChannel(null);
                } else if (normalRet == 133) {
                    // Subtype 133 reports dp data with the device's time; only a
                    // TimeDpResponseBean is handled, and the ack says whether it held a dp
                    // response.
                    if (response instanceof TimeDpResponseBean) {
                        TimeDpResponseBean resp = (TimeDpResponseBean) response;
                        int dpTime = resp.dpTime;
                        BLEDpResponseBean it = resp.dpResponseBean;
                        if (it != null) {
                            onDpResponse(0, dpTime, it);
                            sendAckResult(true);
                        } else {
                            sendAckResult(false);
                        }
                    }
                } else {
                    L.e(TAG7, "onNotificationReceived: unhandled subtype  = " + normalRet);
                }
                break;
            // dp report that is acknowledged
            case 3:
                // Type 3 reports are always acknowledged, even when the bean is not a
                // BLEDpResponseBean.
                if (response instanceof BLEDpResponseBean) {
                    BLEDpResponseBean dpResponse2 = (BLEDpResponseBean) response;
                    onDpResponse(0, 0, dpResponse2);
                }
                sendReplayAckRequest();
                break;
            // dp report without acknowledgement
            case 4:
                if (response instanceof BLEDpResponseBean) {
                    BLEDpResponseBean dpResponse2 = (BLEDpResponseBean) response;
                    onDpResponse(0, 0, dpResponse2);
                }
                break;
            default:
                break;
        }
    }


    /**
     * Connects to mac with one service filter and two characteristic filters, the CHAR_2B24 one
     * with a false flag; notifications go to onNotify, connect events to this delegate, and the
     * attempt times out after 40000 ms.
     */
    @Override
    public BleConnectRequest createSession() {
        return new BleConnectRequest.Builder()
                .setAddress(mac)
                .addServiceFilter(new GattConfig.GattUuidPair(BleUuids.SERVICE_1910, BleUuids.CHAR_2B11))
                .addCharacteristicFilter(new GattConfig.GattUuidPair(BleUuids.SERVICE_1910_ALT, BleUuids.CHAR_2B10))
                .addCharacteristicFilter(new GattConfig.GattUuidPair(BleUuids.SERVICE_1920_ALT, BleUuids.CHAR_2B24, false))
                .setNotifyListener(this)
                .setTimeout(40000L)
                .setConnectCallback(this)
                .build();
    }


    /**
     * The reply arrives later as a notification handled by case 0 of handleResponse, which calls
     * onFetchDeviceInfoSuccess; here only a send failure is reported, as error 10000 with the
     * exception message.
     */
    @Override
    public void fetchDeviceInfo(ScanConfigBean scanConfigBean, final ResultCallback<ProductInfoBean> callback) {
        super.fetchDeviceInfo(scanConfigBean, callback);

        byte[] packets = BLEJniLib.getInstance().getDeviceInfoRequest();
        super.sendRequest(new XRequest(packets, new CompletionCallback() {
            @Override
            public void onSuccess() {
                L.d(TAG7, "onCommandSuccess: ");
            }

            @Override
            public void onError(Exception e) {
                L.e(TAG7, "onError: " + e.getMessage());
                onFetchDeviceInfoError(10000, e.getMessage());

            }
        }));
    }


    /**
     * With autoConnect the pair request goes out directly; otherwise the password is set first and
     * the type-5 reply chains the pair request.
     */
    @Override
    public void pairDevice2(PairParam param, ResultCallback<ToggleState> result) {
        super.pairDevice2(param, result);
        if (param.autoConnect) {
            sendPairRequest();
        } else {
            sendSetPasswordRequest();
        }
    }

    @Override
    public void queryStatus(ResultCallback<String> callback) {
        List<RequestPackage> command = BLEJniLib.getInstance().getDeviceStatusQuery();
        sendPackages(command);
    }

    /**
     * Requires non-null id, type and value lists and a non-empty id list, else reports 10010. The
     * lists are read as parallel, value i having type i, and reversalByteArray is called on each
     * value of type 2 before its bytes are read: types [1, 2] touch only the second value.
     */
    @Override
    public void sendDps(DpsRequest.DpsData data, final ResultCallback<Boolean> callback) {
        if (data.dpIdList != null && data.dpTypeList != null && data.dpValueList != null && data.dpIdList.size() != 0) {
            // values of dp type 2 are sent with reversed byte order
            for (int i = 0; i < data.dpTypeList.size(); i++) {
                if (data.dpTypeList.get(i).intValue() == 2) {
                    data.dpValueList.get(i).reversalByteArray();
                }
            }
            // Values and lengths are parallel arrays indexed like dpValueList, passed with the
            // ids, types and session key to the native encoder.
            byte[][] values = new byte[data.dpValueList.size()][];
            int[] lengths = new int[data.dpValueList.size()];
            for (int i = 0; i < data.dpValueList.size(); i++) {
                values[i] = data.dpValueList.get(i).getData();
                lengths[i] = data.dpValueList.get(i).getLen();
            }
            List<RequestPackage> packages = BLEJniLib.getInstance()
                    .getDpsCommandList(PackageListUtils.toIntArray(data.dpIdList), PackageListUtils.toIntArray(data.dpTypeList), lengths, values, generateSessionKey());
            // Unlike sendPackages, the caller's callback learns the outcome: true on success,
            // 101000 with the message on failure.
            sendRequest(new XRequest(PackageListUtils.toByteArrays(packages), new CompletionCallback() {
                @Override
                public void onSuccess() {
                    if (callback != null) {
                        callback.onSuccess(true);
                    }
                }

                @Override
                public void onError(Exception e) {
                    if (callback != null) {
                        callback.onError(101000, e.getMessage());
                    }
                }
            }));
            return;
        }
        L.e(TAG7, "sendDps dpIdList is empty");
        if (callback != null) {
            callback.onError(10010, "no dps or dps is invalid");
        }
    }

    /**
     * Reset sends the same unbind frames and uses the same callback.
     */
    @Override
    public void resetDevice(ResultCallback<Boolean> callback) {
        unbindDevice(callback);
    }

    /**
     * The callback may be null; success reports true, failure 10010 with the exception message.
     */
    @Override
    public void unbindDevice(final ResultCallback<Boolean> callback) {
        List<RequestPackage> packages = BLEJniLib.getInstance().getUnbindDeviceRequest();
        sendRequest(new XRequest(PackageListUtils.toByteArrays(packages), new CompletionCallback() {
            @Override
            public void onSuccess() {
                L.d(TAG7, "onCommandSuccess: ");
                if (callback != null) {
                    callback.onSuccess(true);
                }
            }

            @Override
            public void onError(Exception e) {
                L.e(TAG7, "onError: " + e.getMessage());
                if (callback != null) {
                    callback.onError(10010, e.getMessage());
                }
            }
        }));
    }

    /**
     * Type 0 sends the payload through sendTimeString and type 1 through sendDateTime, each only
     * when the payload is a Long; any other type or payload sends nothing. The device's answer
     * comes back as extended subtype 0x81 or 0x82.
     */
    @Override
    public void handleOption(MeshResultHolder hashMap, ResultCallback<Boolean> result1) {

        int type = hashMap.getType();
        if (type == 0) {
            if (hashMap.getPayload() instanceof Long) {
                sendTimeString((Long) hashMap.getPayload());
            }
        } else if (type == 1) {
            if (hashMap.getPayload() instanceof Long) {
                sendDateTime((Long) hashMap.getPayload());
            }
        }
    }


    /**
     * The device's type-12 reply to this request picks the upgrade path in handleResponse.
     */
    public void sendUpgradeRequest() {
        sendPackages(BLEJniLib.getInstance().getUpgradeRequest());
    }


    /**
     * Both upgrade models are built from the same data before the request goes out, because only
     * the OTA version in the device's reply decides which one is used.
     */
    @Override
    public void startOta(BleRawData otaBean, StatusCallback upgradeResult) {
        super.startOta(otaBean, upgradeResult);
        upgradeInfo = new OtaUpgrader(otaBean.data);
        otaFile = new OtaDataModel(otaBean.data);
        sendUpgradeRequest();

    }

    /**
     * Opens the data channel on the controller with the given listener; extended subtype 132 opens
     * it with none.
     */
    @Override
    public void setDataChannelListener(DataChannelListener listener) {
        channel.openDataChannel(listener);
    }

    /**
     * Stops the channel controller only.
     */
    @Override
    public void reset() {
        channel.stop();
    }
}
