/*
 * Runs the P1 BLE protocol for one device by turning SDK calls (pairing, device info, DP commands,
 * time sync, unbind, OTA) into JNI-built request packages sent as XRequests. Replies arrive in
 * onDataReceived: notifications on CHAR_2B24 go straight to the data channel, and everything else
 * is parsed by BLEJniLib into beans. handleResponse maps each bean to a type/result pair and
 * drives the next step, so multi-step flows advance one device reply at a time. Pairing sets the
 * password and then pairs. OTA 1.0 streams packets and then an end marker. OTA 2.0 runs file info,
 * then offset, then data, then result. The session key is rebuilt from deviceConfig's srand and
 * pairKey on each use.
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
import com.tuya.sdk.ble.core.channel.ChannelController;
import com.tuya.sdk.ble.core.ota.BLEUpgradeDataModel;
import com.tuya.sdk.ble.core.ota.BLEUpgradeV2DataModel;
import com.tuya.sdk.ble.core.packet.bean.DeviceInfoRep;
import com.tuya.sdk.ble.service.request.XRequest;
import com.tuya.smart.android.ble.api.DataChannelListener;
import com.tuya.smart.android.common.utils.L;

import java.util.Calendar;
import java.util.List;
import java.util.UUID;

public class P1NormalDelegate extends AbsProtocolDelegate implements BleProtocol {

    public static final String TAG4 = "tyble_P1NormalDelegate";
    /**
     * Passed to BLEJniLib.parseReceived so the native parser can build response beans for this
     * delegate.
     */
    public PlainDataReceiver responseParser;
    /**
     * Firmware session for OTA 1.0. It stays null until onOtaStart creates it, and the OTA send
     * paths read it without a null check.
     */
    public BLEUpgradeDataModel otaV1Session;
    /**
     * Firmware session for OTA 2.0, created in onOtaStart next to otaV1Session. Only the path
     * chosen by the device's version-3 upgrade reply uses it.
     */
    public BLEUpgradeV2DataModel otaV2Session;
    /**
     * Receives raw CHAR_2B24 notifications and is given mac and devId once pairing succeeds.
     */
    public ChannelController dataChannel;

    public P1NormalDelegate(DeviceContext deviceContext) {
        super(deviceContext);
        dataChannel = new ChannelController();
        responseParser = new PlainDataReceiver(this);
    }

    /**
     * Returns null when pairKey is empty or srand is missing, so callers must treat null as "no
     * key yet". Otherwise it concatenates srand followed by the pairKey bytes and lets the native
     * code derive a 16-byte key from that buffer.
     */
    private byte[] generateSessionKey() {
        byte[] rnd = null;
        byte[] password = null;
        if (TextUtils.isEmpty(deviceConfig.pairKey)
                || deviceConfig.srand == null) return rnd;
        DeviceConfig config = this.deviceConfig;
        rnd = config.srand;
        password = config.pairKey.getBytes();

        //加密秘钥
        byte[] sessionPwd = new byte[rnd.length + password.length];
        System.arraycopy(rnd, 0, sessionPwd, 0, rnd.length);
        System.arraycopy(password, 0, sessionPwd, rnd.length, password.length);

        //加密秘钥
        byte[] skey = new byte[16];
        BLEJniLib.madeSessionKey(sessionPwd, 12, skey);

        return skey;
    }

    //密码设置
    private void sendSetPasswordRequest() {
        // Device acknowledges with type 5, and handleResponse then chains into sendPairRequest.
        List<RequestPackage> list = BLEJniLib.getInstance().getSetPasswordRequest(deviceConfig.pairKey);
        sendPackages(list);
    }

    //密码配对
    private void sendPairRequest() {
        // The session key can be null here if srand has not been fetched yet. Reply is type 1.
        List<RequestPackage> list = BLEJniLib.getInstance().
                getPairRequest(deviceConfig.devId, deviceConfig.pairKey, generateSessionKey());
        sendPackages(list);
    }

    private void sendReplayAck() {
        // Acknowledges a type 3 anti-replay report; handleResponse sends it after every such
        // report.
        List<RequestPackage> packages = BLEJniLib.getInstance().getReplayAckRequest();
        sendPackages(packages);
    }

    /**
     * Answers a type 10 / subtype 133 timed DP report with ext request 133. on=true sends payload
     * byte 0 and on=false sends 1.
     */
    private void sendTimeDpSwitch(boolean on) {
        List<RequestPackage> packages = BLEJniLib.getInstance().generateExtRequest(
                133, new byte[]{(byte) (on ? 0 : 1)});
        sendPackages(packages);
    }

    /**
     * Sends the time as ext request 129: a 13-character decimal millisecond string followed by the
     * time-zone offset in hours as short bytes.
     */
    private void sendTimeMillisText(long millis) {
        String dataText = String.valueOf(millis);
        StringBuilder dataTextBuilder = new StringBuilder(dataText);
        // Left-pads with zeros to 13 digits, so millis 123 becomes "0000000000123". Longer values
        // are not truncated.
        for (int i = dataText.length(); i < 13; i++) {
            dataTextBuilder.insert(0, "0");
        }
        byte[] timeTextBytes = AsciiCodec.encode(dataTextBuilder.toString());
        byte[] encrypted = ByteUtils3.toShortBytes(TimeZoneUtils.getTimeZoneOffsetHours());
        List<RequestPackage> packages = BLEJniLib.getInstance().generateExtRequest(
                129, ByteUtil.concat(timeTextBytes, encrypted));
        sendPackages(packages);
    }

    /**
     * Sends the time as ext request 130: seven one-byte calendar fields in the default time zone,
     * followed by the time-zone offset in hours as short bytes.
     */
    private void sendTimeBytes(long millis) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(millis);
        // Stored as the offset from 2000 so that it fits in a single byte.
        int year = calendar.get(Calendar.YEAR) - 2000;
        // Calendar.MONTH is 0-based, so adding 1 gives 1 to 12.
        int month = calendar.get(Calendar.MONTH) + 1;
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);
        int second = calendar.get(Calendar.SECOND);
        // DAY_OF_WEEK runs from Sunday=1 to Saturday=7, so subtracting 1 gives Sunday=0 through
        // Saturday=6.
        int week = calendar.get(Calendar.DAY_OF_WEEK) - 1;

        byte[] timeBytes = new byte[7];
        timeBytes[0] = (byte) year;
        timeBytes[1] = (byte) month;
        timeBytes[2] = (byte) day;
        timeBytes[3] = (byte) hour;
        timeBytes[4] = (byte) minute;
        timeBytes[5] = (byte) second;
        timeBytes[6] = (byte) week;
        byte[] encrypted = ByteUtils3.toShortBytes(TimeZoneUtils.getTimeZoneOffsetHours());
        List<RequestPackage> packages = BLEJniLib.getInstance().generateExtRequest(
                130, ByteUtil.concat(timeBytes, encrypted));
        sendPackages(packages);
    }

    /**
     * Sends all packages as one XRequest on the default write channel. Send failures go only to a
     * TagErrorCallback tagged with TAG4, so no caller callback is notified.
     */
    private void sendPackages(List<RequestPackage> packages) {
        XRequest request = new XRequest(PackageListUtils.toByteArrays(packages), new TagErrorCallback(TAG4));
        sendRequest(request);
    }

    /**
     * One OTA 1.0 step. It reports progress, then sends either the next firmware packet or, once
     * the session returns no packet, the end marker. The end marker carries file length, index and
     * CRC32 so the device can check the image. The device's final verdict arrives later as a
     * BLEOtaBean.
     */
    private void sendOtaPacket() {
        onOtaPercentUpdate(otaV1Session.getUpgradePercent());
        byte[] packet = otaV1Session.getRequestPackageData();

        XRequest request;
        //发送完OTA数据，发送结束标示
        if (packet == null) {
            byte[] data = BLEJniLib.getInstance().getUpgradeSendOverRequest(otaV1Session.getFileLength(), otaV1Session.getIndex(), otaV1Session.getCrc32OfFile());
            // Success of the end marker needs no action because completion comes from the device's
            // BLEOtaBean status. Only a failed write is reported.
            request = new XRequest(data, new CompletionCallback() {
                @Override
                public void onSuccess() {

                }

                @Override
                public void onError(Exception e) {
                    onOtaError2(205214, "send Error");
                }
            });
        } else {
            // SendOverCallback handles the follow-up after each data packet is written.
            request = new XRequest(packet, new SendOverCallback(this));
        }
        // OTA 1.0 data and end marker go to SERVICE_1912/CHAR_2B12 instead of the default write
        // channel used by sendPackages.
        request.setServiceUuid(BleUuids.SERVICE_1912);
        request.setCharUuid(BleUuids.CHAR_2B12);
        sendRequest(request);
    }

    // 发送完OTA升级信息后，等待服务器发送OTA 偏移值
    private void requestOtaFileInfo() {
        // First OTA 2.0 step, sent after a version-3 upgrade reply. The device answers with type
        // 13, which leads to requestOtaFileOffset.
        byte[] encodeFileInfo = otaV2Session.packageFileInfo(otaInfo.fileInfo);
        List<RequestPackage> packages = BLEJniLib.getInstance().getOTA2FileInfo(encodeFileInfo, encodeFileInfo.length);
        sendPackages(packages);
    }

    private void requestOtaFileOffset(OTA2AccessBean bean) {
        // The session works out the starting offset from the device's access reply. The device
        // then confirms with type 11 and an index, which sets the session's offset before data
        // flows.
        int offset = otaV2Session.getFileAccessIndex(bean);

        List<RequestPackage> packages = BLEJniLib.getInstance().getOTA2FileOffset(ByteCodec.encodeInt(offset));

        sendPackages(packages);
    }

    /**
     * Sends the next OTA 2.0 data packet, or the end marker once the session has none left. Each
     * data packet is acknowledged with type 14, which calls this method again. The end marker is
     * answered with type 15, the final result.
     */
    private void sendOtaFileData() {
        byte[] packet = otaV2Session.getRequestPackageData();
        onOtaPercentUpdate(otaV2Session.getUpgradePercent());
        if (packet != null) {
            //发送数据
            List<RequestPackage> packages = BLEJniLib.getInstance().getOTA2FileData(packet);
            L.d(TAG4, "otaV2SendData " + packages.size());
            sendPackages(packages);
        } else {
            // 发送结束标示
            List<RequestPackage> packages = BLEJniLib.getInstance().getOTA2FileDataSendOver();
            sendPackages(packages);
        }
    }

    @Override
    public byte[] getSecretKey(int direction) {
        byte[] sessionKey = generateSessionKey();
        if (sessionKey == null) return new byte[0];
        return sessionKey;
    }

    @Override
    public void onDataReceived(UUID serviceUuid, UUID uuid, byte[] bytes) {
        // Data-channel notifications are raw payloads; they skip JNI parsing and response
        // handling.
        if (BleUuids.CHAR_2B24.equals(uuid)) {
            dataChannel.onNotificationReceived(bytes);
            return;
        }
        // A null result means the bytes did not produce a bean, and they are dropped.
        Object dataBean = BLEJniLib.getInstance().parseReceived(bytes, responseParser);
        if (dataBean != null) {
            handleResponse(dataBean);
        }
    }

    /**
     * Normalises each bean into normalType and normalRet, then dispatches on the type. Both stay
     * -1 for an unrecognised bean, which matches no case and is ignored. DP report beans set only
     * the type, so their normalRet stays -1.
     */
    public void handleResponse(Object dataBean) {
        int normalType = -1;
        int normalRet = -1;
        boolean isDevInfo = dataBean instanceof BLEDevInfoBean;
        if (isDevInfo) {
            normalType = 0;
        } else if (dataBean instanceof NormalResponseBean) {
            NormalResponseBean responseBean = (NormalResponseBean) dataBean;
            normalType = responseBean.getType();
            normalRet = responseBean.getData();
        } else if (dataBean instanceof ExtTypeResponseBean) {
            ExtTypeResponseBean responseBean = (ExtTypeResponseBean) dataBean;
            normalType = responseBean.type;
            normalRet = responseBean.subType;
        } else if (dataBean instanceof TimeDpResponseBean) {
            TimeDpResponseBean timeDpResponseBean = (TimeDpResponseBean) dataBean;
            normalType = timeDpResponseBean.type;
            normalRet = timeDpResponseBean.subType;
        } else if (dataBean instanceof BLEDpResponseBean) {
            BLEDpResponseBean dpResponseBean = (BLEDpResponseBean) dataBean;
            normalType = dpResponseBean.getType();
        } else if (dataBean instanceof NormalResponseSecretBean) {
            NormalResponseSecretBean responseSecretBean = (NormalResponseSecretBean) dataBean;
            normalType = responseSecretBean.getType();
            // The result code arrives encrypted. It is decrypted with the current session key and
            // read as a decimal integer, and empty text counts as failure (-1).
            String retString = BleCryptoUtil.decryptToString(responseSecretBean.getData(), getSecretKey(5), false);
            if (TextUtils.isEmpty(retString)) {
                normalRet = -1;
            } else {
                normalRet = Integer.parseInt(retString);
            }
        } else if (dataBean instanceof BLEOtaBean) {
            L.d(TAG4, "notify BLEOtaBean   .... status " + ((BLEOtaBean) dataBean).getStatus());
            switch (((BLEOtaBean) dataBean).getStatus()) {
                case 0:
                    onOtaSuccess(0);
                    break;
                case 1:
                    onOtaError2(205214, "status error");
                    break;
                default:
                    onOtaError2(205214, "status error,fail unknown");
                    break;
            }
            return;
        } else if (dataBean instanceof OTA2AccessBean) {
            OTA2AccessBean ota2AccessBean = (OTA2AccessBean) dataBean;
            normalType = ota2AccessBean.getType();
            normalRet = ota2AccessBean.getStatus();
        } else if (dataBean instanceof OTA2IndexBean) {
            OTA2IndexBean indexBean = (OTA2IndexBean) dataBean;
            normalType = indexBean.getType();
            normalRet = indexBean.getStatus();
        }
        L.d(TAG4, "type  " + normalType + "  normalRet " + normalRet);
        switch (normalType) {
            case 1:
                L.d(TAG4, "type  PAIR_RESP " + normalType + "  normalRet " + normalRet);
                if (normalRet == 0) {
                    // The data channel needs mac and devId before it can be used, so it is
                    // configured only on a successful pair.
                    dataChannel.setInfo(this.mac, this.deviceConfig.devId);
                }
                PairResult pairResult = new PairResult();
                pairResult.success = normalRet == 0;
                // Called for failures as well; the success flag carries the outcome.
                this.onPairDeviceSuccess(pairResult);
                break;
            case 2:
                if (normalRet == 0) {
                    L.d(TAG4, "cmd send success ");
                }
                break;
            case 3:
                //防重放响应
                if (dataBean instanceof BLEDpResponseBean) {
                    this.onDpResponse(0, 0, (BLEDpResponseBean) dataBean);
                }
                // Every type 3 report is acknowledged, whether or not it carried a DP bean.
                sendReplayAck();
                break;
            case 4:
                //主动上报
                if (dataBean instanceof BLEDpResponseBean) {
                    this.onDpResponse(0, 0, (BLEDpResponseBean) dataBean);
                }
                break;
            case 5:
                L.d(TAG4, "type  FRM_PWD_SET_RESP " + normalType + "  normalRet " + normalRet);
                // A successful password set is not the end of pairing; the pair request follows,
                // and its type 1 reply completes the flow.
                if (normalRet == 0) {
                    sendPairRequest();
                } else {
                    PairResult result = new PairResult();
                    result.success = false;
                    onPairDeviceSuccess(result);
                }
                break;
            case 0:
                L.d(TAG4, "type  FRA_QRY_DEV_INFO_RESP " + normalType + "  normalRet " + normalRet);
                if (isDevInfo) {
                    BLEDevInfoBean bleDevInfoBean = (BLEDevInfoBean) dataBean;
                    DeviceInfoRep deviceInfoRep = new DeviceInfoRep();
                    deviceInfoRep.deviceVersion = bleDevInfoBean.getDeviceVersionString();
                    deviceInfoRep.protocolVersion = bleDevInfoBean.getProtocalVersionString();
                    deviceInfoRep.srand = bleDevInfoBean.getRandom();
                    deviceInfoRep.authKey = bleDevInfoBean.getAuthKeyString();
                    // The P1 info reply carries no devId or MCU version, so both are reported as
                    // empty strings.
                    deviceInfoRep.devId = "";
                    deviceInfoRep.mcuVersion = "";
                    onFetchDeviceInfoSuccess(deviceInfoRep);
                }
                break;
            case 12:
                if (normalRet == 0) {
                    // Only NormalResponseBean is expected for type 12 replies, since it carries
                    // the OTA version and maximum.
                    NormalResponseBean normalResponseBean = (NormalResponseBean) dataBean;
                    int ver = normalResponseBean.getVersion();
                    L.d(TAG4, "[start][WARNING] upgrade start ,OTA version = " + ver);
                    onOtaReady(ver);
                    // The device chooses the OTA protocol: version 3 selects OTA 2.0, whose
                    // maximum comes from the device, and any other version selects OTA 1.0.
                    if (ver == 3) {
                        otaV2Session.setMaximum(normalResponseBean.getMaximum());
                        requestOtaFileInfo();
                    } else {
                        sendOtaPacket();
                    }
                } else {
                    onOtaError2(205214, "upgrade reject. ret = " + String.valueOf(normalRet));
                }
                break;
//----------------------------OTA 2.0-----------------------------------
            case 11:
                if (normalRet == 0) {
                    // The index from the device sets where OTA 2.0 data resumes before the first
                    // data packet is sent.
                    otaV2Session.setOffsetIndex(((OTA2IndexBean) dataBean).getIndex());
                    sendOtaFileData();
                } else {
                    onOtaError2(205214, "ota 2.0 upgrade can't update for index check error");
                }
                break;
            case 13:
                if (normalRet == 0) {
                    requestOtaFileOffset(((OTA2AccessBean) dataBean));
                } else {
                    onOtaError2(205214, "ota 2.0 file info check error ret = " + normalRet);
                }
                break;
            case 14:
                if (normalRet == 0) {
                    // Each successful type 14 acknowledgement pulls the next data packet, so the
                    // transfer moves one device reply at a time.
                    sendOtaFileData();
                } else {
                    onOtaError2(205214, "send ota check data error!");
                }
                break;
            case 15:
                if (normalRet == 0) {
                    onOtaSuccess(0);
                } else {
                    onOtaError2(205214, " ota 2.0  result error ");
                }
                break;
//----------------下发协议回复----------------------------------------
            case 10:
                // Subtypes match the ext request codes this class sends. 129 and 130 acknowledge
                // the text and byte time formats and are reported to deviceCallback with result
                // types 0 and 1. 132 opens the data channel with no listener. 133 is a timed DP
                // report.
                switch (normalRet) {
                    case 129:
                        if (deviceCallback != null) {
                            MeshResultHolder event = new MeshResultHolder(0, 0);
                            deviceCallback.onResult(event);
                        }
                        break;
                    case 130:
                        if (deviceCallback != null) {
                            MeshResultHolder event = new MeshResultHolder(0, 1);
                            deviceCallback.onResult(event);
                        }
                        break;
                    case 132:
                        dataChannel.openDataChannel(null);
                        break;
                    case 133:
                        if (dataBean instanceof TimeDpResponseBean) {
                            TimeDpResponseBean timeDpResponseBean = (TimeDpResponseBean) dataBean;
                            int dpTime = timeDpResponseBean.dpTime;
                            if (timeDpResponseBean.dpResponseBean != null) {
                                // The DP is forwarded with its device timestamp, and the device is
                                // answered with payload 0. A report without a DP gets payload 1
                                // instead.
                                this.onDpResponse(0, dpTime, timeDpResponseBean.dpResponseBean);
                                sendTimeDpSwitch(true);
                            } else {
                                sendTimeDpSwitch(false);
                            }
                        }
                        break;
                    default:
                        L.e(TAG4, "onNotificationReceived: unhandled subtype  = " + normalRet);
                        break;
                }
                break;
        }

    }

    @Override
    public ChannelUuidPair createConnectParams() {
        // Writes go to SERVICE_1910/CHAR_2B11. It subscribes to CHAR_2B10 for protocol replies and
        // CHAR_2B24 for data-channel traffic, which onDataReceived routes separately. The connect
        // timeout is 40 s.
        return new ChannelUuidPair.ChannelConfigBuilder()
                .setMac(this.mac)
                .setWriteChannel(new ChannelUuidPair.ChannelUuidPairEntry(BleUuids.SERVICE_1910, BleUuids.CHAR_2B11))
                .setNotifyChannel(new ChannelUuidPair.ChannelUuidPairEntry(BleUuids.SERVICE_1910_ALT, BleUuids.CHAR_2B10))
                .setNotifyChannel(new ChannelUuidPair.ChannelUuidPairEntry(BleUuids.SERVICE_1920_ALT, BleUuids.CHAR_2B24, false))
                .setDataListener(this)
                .setChannelConfig(this.connectConfig.channelConfig)
                .setTimeout(40000L)
                .setStatusListener(this)
                .build();
    }

    @Override
    public void fetchDeviceInfo(FetchDeviceInfoParam params, ResultCallback<DeviceInfo> callback) {
        // The parent call comes first, which keeps the device-info completion path that case 0 of
        // handleResponse reports to.
        super.fetchDeviceInfo(params, callback);
        byte[] data = BLEJniLib.getInstance().getDeviceInfoRequest();
        XRequest request = new XRequest(data, new CompletionCallback() {
            @Override
            public void onSuccess() {
                L.d(TAG4, "onCommandSuccess: ");
            }

            @Override
            public void onError(Exception e) {
                L.e(TAG4, "onError: " + e.getMessage());
                // Only a failed write is reported here. A successful write waits for the device's
                // info reply in handleResponse.
                onFetchDeviceInfoError(205204, "FETCH_DEVICE_INFO_ERROR");
            }
        });
        sendRequest(request);
    }

    @Override
    public void pairDevice2(PairParam params, ResultCallback<PairResult> callback) {
        super.pairDevice2(params, callback);
        // A first pairing sets the password first, and the type 5 reply chains to the pair
        // request. A reconnect already shares the key, so it pairs directly.
        if (!params.reconnect) {
            sendSetPasswordRequest();
        } else {
            sendPairRequest();
        }
    }

    @Override
    public void syncAllDps(ResultCallback<String> callback) {
        // The callback is not passed on. DP states come back as device reports through
        // onDataReceived.
        List<RequestPackage> packages = BLEJniLib.getInstance().getDeviceStatusQuery();
        sendPackages(packages);
    }

    @Override
    public void sendDps(DpRequestBuilder.ParsedDps parsedDps, ResultCallback<Boolean> callback) {
        // A missing list or an empty id list is rejected with 205203 before anything is built or
        // sent.
        if (parsedDps.dpIds == null
                || parsedDps.dpTypes == null
                || parsedDps.dpPackages == null
                || parsedDps.dpIds.size() == 0) {
            L.e(TAG4, "sendDps dpIdList is empty");
            if (callback != null) {
                callback.onError(205203, "DPS_IS_INVALID");
            }
            return;
        }
        for (int i = 0; i < parsedDps.dpTypes.size(); i++) {
            // Packages of DP type 2 have their bytes reversed in place, which changes the caller's
            // parsedDps.
            if (parsedDps.dpTypes.get(i) == 2) {
                parsedDps.dpPackages.get(i).reversalByteArray();
            }
        }
        // Builds parallel arrays indexed like dpIds and dpTypes, so entry i describes the same DP
        // in each.
        byte[][] data = new byte[parsedDps.dpPackages.size()][];
        int[] len = new int[parsedDps.dpPackages.size()];
        for (int i = 0; i < parsedDps.dpPackages.size(); i++) {
            data[i] = parsedDps.dpPackages.get(i).getData();
            len[i] = parsedDps.dpPackages.get(i).getLen();
        }
        List<RequestPackage> packages = BLEJniLib.getInstance().getDpsCommandList(
                PackageListUtils.toIntArray(parsedDps.dpIds),
                PackageListUtils.toIntArray(parsedDps.dpTypes),
                len,
                data,
                generateSessionKey());
        XRequest request = new XRequest(
                PackageListUtils.toByteArrays(packages),
                new CompletionCallback() {
                    @Override
                    public void onSuccess() {
                        // Success here means the write completed, not that the device applied the
                        // DPs.
                        if (callback != null) {
                            callback.onSuccess(true);
                        }
                    }

                    @Override
                    public void onError(Exception e) {
                        if (callback != null) {
                            callback.onError(205200, "SEND_COMMAND_ERROR");
                        }
                    }
                }
        );
        sendRequest(request);
    }

    @Override
    public void unbindDevice(ResultCallback<Boolean> callback) {
        // Unbind and reset send the same device request.
        resetDevice(callback);
    }

    @Override
    public void resetDevice(ResultCallback<Boolean> callback) {
        List<RequestPackage> packages = BLEJniLib.getInstance().getUnbindDeviceRequest();
        XRequest request = new XRequest(
                PackageListUtils.toByteArrays(packages),
                new CompletionCallback() {
                    @Override
                    public void onSuccess() {
                        L.d(TAG4, "onCommandSuccess: ");
                        if (callback != null) {
                            callback.onSuccess(true);
                        }
                    }

                    @Override
                    public void onError(Exception e) {
                        L.e(TAG4, "onError: " + e.getMessage());
                        if (callback != null) {
                            callback.onError(205200, "SEND_COMMAND_ERROR");
                        }
                    }
                }
        );
        sendRequest(request);
    }

    @Override
    public void onOtaStart(OtaParam connectParams, ProgressListener progressListener) {
        super.onOtaStart(connectParams, progressListener);
        // Both sessions are built from the same firmware because the device picks the version only
        // later, in its type 12 reply.
        otaV1Session = new BLEUpgradeDataModel(connectParams.firmware);
        otaV2Session = new BLEUpgradeV2DataModel(connectParams.firmware);
        // The device answers with type 12, which decides between OTA 1.0 and 2.0.
        requestUpgrade();
    }

    @Override
    public void startDataChannel(DataChannelListener listener) {
        dataChannel.openDataChannel(listener);
    }

    @Override
    public void openDataChannel(String mac, int prority, DataChannelListener listener) {
        // This protocol does not open a data channel by mac and priority; the listener gets
        // 205201. Use startDataChannel instead.
        if (null != listener) {
            listener.onFail(205201, "FUNCTION_NOT_SUPPORT");
        }
    }

    @Override
    public void reset() {
        // Only the data channel is closed. OTA sessions and device config are left as they are.
        dataChannel.closeDataChannel();
    }

    @Override
    public void send(MeshResultHolder event, ResultCallback<Boolean> callback) {
        // Type 0 sends text time (ext 129) and type 1 sends byte time (ext 130). Other types and
        // non-Long payloads send nothing, and the callback is not invoked.
        if (event.getType() == 0) {
            if (event.getPayload() instanceof Long) {
                long time = (long) event.getPayload();
                sendTimeMillisText(time);
            }
        } else if (event.getType() == 1) {
            if (event.getPayload() instanceof Long) {
                long time = (long) event.getPayload();
                sendTimeBytes(time);
            }
        }
    }

    public void requestUpgrade() {
        List<RequestPackage> packages = BLEJniLib.getInstance().getUpgradeRequest();
        sendPackages(packages);
    }

    /**
     * Static hook that sends the next OTA 1.0 packet, or the end marker, for the given delegate.
     */
    public static void continueSend(P1NormalDelegate d) {
        d.sendOtaPacket();
    }
}
