/*
 * Speaks a BLE device protocol in which each request is an X2Request carrying a command code, a
 * payload and a security mode whose key is derived from deviceConfig. Each notification is parsed
 * into a Ret and handled by its code. Notifications enter through the listener registered in
 * createConnectParams, pass through retParser to onRetReceived and then dealWithResponse. That
 * method completes base-class callbacks, acks device-started reports with the report's own code
 * and sn, and advances multi-step exchanges. OTA upgrade and device activation run as chains in
 * which each device reply triggers the next request, sharing state through otaSession and
 * activateInfo.
 */
package com.tuya.sdk.bluetooth;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.tuya.sdk.ble.core.bean.WiFiDevInfo;
import com.tuya.sdk.ble.core.packet.bean.DataTransferRep;
import com.tuya.sdk.ble.core.packet.bean.DeviceInfoRep;
import com.tuya.sdk.ble.core.packet.bean.DeviceNetStatusRep;
import com.tuya.sdk.ble.core.packet.bean.DeviceStatusSendRep;
import com.tuya.sdk.ble.core.packet.bean.DpsReportRep;
import com.tuya.sdk.ble.core.packet.bean.DpsSendRep;
import com.tuya.sdk.ble.core.packet.bean.OTAFileRep;
import com.tuya.sdk.ble.core.packet.bean.OTAOffsetRep;
import com.tuya.sdk.ble.core.packet.bean.OTAResultRep;
import com.tuya.sdk.ble.core.packet.bean.OTASendRep;
import com.tuya.sdk.ble.core.packet.bean.OTAStartRep;
import com.tuya.sdk.ble.core.packet.bean.PairRep;
import com.tuya.sdk.ble.core.packet.bean.Reps;
import com.tuya.sdk.ble.core.packet.bean.ResetRep;
import com.tuya.sdk.ble.core.packet.bean.Ret;
import com.tuya.sdk.ble.core.packet.bean.SendDevActivateInfoRep;
import com.tuya.sdk.ble.core.packet.bean.SendWiFiInfoRep;
import com.tuya.sdk.ble.core.packet.bean.StatusDpsReportRep;
import com.tuya.sdk.ble.core.packet.bean.StatusTimeDpsReportRep;
import com.tuya.sdk.ble.core.packet.bean.Time1ReqRep;
import com.tuya.sdk.ble.core.packet.bean.Time2ReqRep;
import com.tuya.sdk.ble.core.packet.bean.TimeDpsReportRep;
import com.tuya.sdk.ble.core.packet.bean.UnbindRep;
import com.tuya.sdk.ble.core.packet.bean.WiFiConfigResultRep;
import com.tuya.sdk.ble.core.packet.bean.WiFiDevInfoRep;
import com.tuya.smart.android.ble.api.DataChannelListener;
import com.tuya.smart.android.common.utils.L;
import com.tuya.smart.sdk.api.IResultCallback;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

/**
 * Implements BleProtocol on AbsProtocolDelegate, relying on the inherited deviceConfig, handler,
 * otaInfo, callbacks and sendRequest. This class decides the command code, payload layout and key
 * mode of every frame. Mode 2 keys mix authKey with srand and serve first-time pairing and
 * activation. Mode 5 keys mix localKey with srand and serve most other commands.
 */
public class P2SecurityDelegate extends AbsProtocolDelegate implements BleProtocol {
    public static final String TAG3 = "tyble_P2SecurityDelegate";
    /**
     * Turns every notification passed in by onDataReceived into a Ret. It is given this delegate
     * when the field is initialised.
     */
    public ProtocolDataReceiver retParser = new ProtocolDataReceiver(this);
    /**
     * Per-upgrade state created by onOtaStart. Every OTA reply case in dealWithResponse and every
     * sendOta* method except sendOtaStart dereferences it, so onOtaStart has to run before those
     * replies are handled.
     */
    public OtaV2DataModel otaSession;
    /**
     * Set by sendDeviceActivatedInfo and read by each sendDevActivateInfo call, including the
     * repeats triggered by a 0x1b reply with status 1.
     */
    public ActivateInfo activateInfo;

    public P2SecurityDelegate(DeviceContext deviceContext) {
        super(deviceContext);
    }

    /**
     * Returns deviceConfig.authKey decoded from hex, or an empty array when authKey is null or
     * empty. Mode 1 uses it directly, and loadKeyThree reuses it as s1 when newAuthKey is set.
     */
    private byte[] loadKeyOne() {
        L.i(TAG3, "getSecretKey1() called");
        if (!TextUtils.isEmpty(deviceConfig.authKey)) {
            return ByteCodec.hexToBytes(deviceConfig.authKey);
        }
        return new byte[0];
    }

    /**
     * Hex-decodes deviceConfig.iv; fetchDeviceInfo passes it as the random IV of the mode-1
     * request. Returns an empty array when iv is null or empty.
     */
    private byte[] loadKeyTwo() {
        if (!TextUtils.isEmpty(deviceConfig.iv)) {
            return ByteCodec.hexToBytes(deviceConfig.iv);
        }
        return new byte[0];
    }

    /**
     * Mode-2 key. s1 is the hex-decoded authKey when newAuthKey is true, otherwise md5OrRandom of
     * authKey's string bytes. The result is md5OrRandom of s1 followed by srand. When srand or
     * authKey is null an empty array is returned instead, so the frame goes out with an empty key.
     */
    private byte[] loadKeyThree() {
        L.i(TAG3, "getSecretKey2() called");
        byte[] s1 = null;
        if (null != deviceConfig.srand && null != deviceConfig.authKey) {
            if (deviceConfig.newAuthKey) {
                s1 = loadKeyOne();
            } else {
                // String.getBytes() with no charset argument encodes with the platform default
                // charset.
                byte[] key = deviceConfig.authKey.getBytes();
                s1 = PacketCodec.md5OrRandom(key);
            }
            // s1 comes first and srand second; swapping the order changes the derived key and the
            // device would not share it.
            byte[] pKey = ByteUtil.concat(s1, deviceConfig.srand);
            byte[] secretKey2 = PacketCodec.md5OrRandom(pKey);
            return secretKey2;
        }
        return new byte[0];
    }

    /**
     * Mode-4 key: md5OrRandom of the localKey bytes alone, needing no srand. fetchDeviceInfo uses
     * it while connecting. Returns an empty array when localKey is null or empty.
     */
    private byte[] loadKeyFour() {
        L.i(TAG3, "getSecretKey4() called");
        if (TextUtils.isEmpty(deviceConfig.localKey)) {
            return new byte[0];
        }
        byte[] gwId = ByteCodec.toBytes(deviceConfig.localKey);
        return PacketCodec.md5OrRandom(gwId);
    }

    /**
     * Mode-5 key: md5OrRandom of the localKey bytes followed by srand. Returns an empty array if
     * localKey is empty or srand is null.
     */
    private byte[] loadKeyFive() {
        L.i(TAG3, "getSecretKey5() called");
        if (TextUtils.isEmpty(deviceConfig.localKey) || null == deviceConfig.srand) {
            return new byte[0];
        }
        byte[] gwId = ByteCodec.toBytes(deviceConfig.localKey);

        byte[] secretKey5 = PacketCodec.md5OrRandom(ByteUtil.concat(gwId, deviceConfig.srand));
        return secretKey5;
    }

    /**
     * Maps a security mode to its key: 1 is loadKeyOne, 2 is loadKeyThree, 4 is loadKeyFour and 5
     * is loadKeyFive. Any other mode, 3 included, returns null rather than an empty array. Callers
     * pass the same number to setSecurityFlag, so flag and key stay paired.
     */
    @Override
            public byte[] getSecretKey(int mode) {
        byte[] secretKey = null;
        if (mode == 1) {
            secretKey = loadKeyOne();
        } else if (mode == 2) {
            secretKey = loadKeyThree();
        } else if (mode == 4) {
            secretKey = loadKeyFour();
        } else if (mode == 5) {
            secretKey = loadKeyFive();
        }
        return secretKey;
    }

    /**
     * Receives notifications from the channel set up in createConnectParams. When the parser
     * returns null the bytes are dropped, and only parsed Rets reach onRetReceived.
     */
    @Override
            public void onDataReceived(UUID channelIdentifier, UUID entryIdentifier, byte[] data) {
        Ret ret = retParser.parseDataReceived(data);
        if (null != ret) {
            onRetReceived(ret);
        }
    }

    /**
     * A reply whose reps reports failure has it replaced by a bare Reps, so every instanceof check
     * in dealWithResponse fails for it. Most cases then do nothing, while 0x8001 and 0x8003 answer
     * with a negative ack.
     */
    public void onRetReceived(Ret ret) {
        Reps reps = ret.reps;
        if (!reps.success()) {
            L.e(TAG3, "onReceiveData: not success  = " + reps);
            ret.reps = new Reps();
        }
        dealWithResponse(ret);
    }

    /**
     * Dispatches by ret.code. Cases 0x8001 to 0x8012 and 0x1e handle frames the device starts,
     * answering with the same code and ret.sn where they answer at all. The other cases match
     * codes this class also sends and complete or continue that exchange. Unlisted codes fall to
     * default and are ignored.
     */
    private void dealWithResponse(Ret ret) {
        L.i(TAG3, "dealWithResponse: ret" + ret);
        switch (ret.code) {
            case 0x00://设备信息响应
                Reps reps2 = ret.reps;
                if (reps2 instanceof DeviceInfoRep) {
                    onFetchDeviceInfoSuccess((DeviceInfoRep) reps2);
                }
                break;
            case 0x01://配对响应
                Reps reps3 = ret.reps;
                if (reps3 instanceof PairRep) {
                    PairRep rep = (PairRep) reps3;
                    PairResult pairResult = new PairResult();
                    pairResult.success = rep.bindStatus;
                    // bindStatus is copied into PairResult.success, so a device that refuses
                    // binding still reaches onPairDeviceSuccess, with success false.
                    onPairDeviceSuccess(pairResult);
                }
                break;
            case 0x05:
                Reps reps10 = ret.reps;
                if (reps10 instanceof UnbindRep) {
                    // Only logged: unbindDevice's callback already fired when its frame was sent.
                    boolean unbindRet = ((UnbindRep) reps10).status;
                    L.i(TAG3, "dealWithResponse:FUN_SENDER_UNBIND, unbindRet = " + unbindRet);
                }
                break;
            case 0x06:
                Reps reps11 = ret.reps;
                if (reps11 instanceof ResetRep) {
                    boolean resetRet = ((ResetRep) reps11).status;
                    L.i(TAG3, "dealWithResponse:FUN_SENDER_DEVICE_RESET, resetRet = " + resetRet);
                }
                break;
            case 0x02://设置dps 响应
                Reps reps12 = ret.reps;
                if (reps12 instanceof DpsSendRep) {
                    // sendDps completes its callback on send, so the device's status here is only
                    // logged.
                    boolean sendDpsRet = ((DpsSendRep) reps12).status;
                    L.i(TAG3, "dealWithResponse:FUN_SENDER_DPS, sendDpsRet = " + sendDpsRet);
                }
                break;
            case 0x03:
                Reps reps13 = ret.reps;
                if (reps13 instanceof DeviceStatusSendRep) {
                    boolean statusQueryRet = ((DeviceStatusSendRep) reps13).status;
                    L.d(TAG3, "dealWithResponse:FUN_SENDER_DEVICE_STATUS, statusQueryRet = " + statusQueryRet);
                }
                break;
            case 0x8001:
                if (ret.reps instanceof DpsReportRep) {
                    // The ack reuses the report's code and sn and goes out before onDpResponse
                    // runs. A body of another type gets status 0x01 instead.
                    sendAckReport(0x8001, ret.sn, true);
                    Reps reps = ret.reps;
                    // Untimed report, so the dp time is passed as 0.
                    onDpResponse(((DpsReportRep) reps).flag, 0, ((DpsReportRep) reps).bleDpResponseBean);
                } else {
                    sendAckReport(0x8001, ret.sn, false);
                }
                break;
            case 0x8003:
                if (ret.reps instanceof TimeDpsReportRep) {
                    sendAckReport(0x8003, ret.sn, true);
                    Reps reps = ret.reps;
                    // Timed variant: the dpTime carried in the report is forwarded.
                    onDpResponse(((TimeDpsReportRep) reps).flag, ((TimeDpsReportRep) reps).dpTime, ((TimeDpsReportRep) reps).bleDpResponseBean);
                } else {
                    sendAckReport(0x8003, ret.sn, false);
                }
                break;
            case 0x8004:
                Reps reps17 = ret.reps;
                if (reps17 instanceof StatusDpsReportRep) {
                    StatusDpsReportRep statusRep = (StatusDpsReportRep) reps17;
                    // Status reports echo rsnh, rshl and flag back in a four-byte ack. Unlike
                    // 0x8001 and 0x8003, a body of another type gets no ack at all.
                    sendStatusReport(0x8004, ret.sn, true, statusRep.rsnh, statusRep.rshl, statusRep.flag);
                    onDpResponse(statusRep.flag, 0, statusRep.bleDpResponseBean);
                }
                break;
            case 0x8005:
                Reps reps18 = ret.reps;
                if (reps18 instanceof StatusTimeDpsReportRep) {
                    StatusTimeDpsReportRep statusRep = (StatusTimeDpsReportRep) reps18;
                    sendStatusReport(0x8005, ret.sn, true, statusRep.rsnh, statusRep.rshl, statusRep.flag);
                    onDpResponse(statusRep.flag, statusRep.dpTime, statusRep.bleDpResponseBean);
                }
                break;
            case 0x8011://P2.x 与网关进行时间同步
                // Raises the device's request through deviceCallback with the frame sn and 0. The
                // answer goes out later when a holder of type 0 reaches send(), which writes the
                // 13-digit timestamp frame with code 0x8011.
                if (ret.reps instanceof Time1ReqRep && null != deviceCallback) {
                    MeshResultHolder deviceEvent = new MeshResultHolder(ret.sn, 0);
                    deviceCallback.onResult(deviceEvent);
                }
                break;
            case 0x8012://P2.x 与网关进行时间同步
                // Same as 0x8011 but tagged 1, which send() answers with the seven-byte date and
                // time frame under code 0x8012.
                if (ret.reps instanceof Time2ReqRep && null != deviceCallback) {
                    MeshResultHolder deviceEvent = new MeshResultHolder(ret.sn, 1);
                    deviceCallback.onResult(deviceEvent);
                }
                break;
            case 0x0c:
                Reps reps4 = ret.reps;
                if (reps4 instanceof OTAStartRep) {
                    // The upgrade stops unless the device both allows it and reports otaVersion 3.
                    // For example, allowUpdate true with otaVersion 2 still fails with 205214, and
                    // no file info is sent.
                    if (!((OTAStartRep) reps4).allowUpdate || ((OTAStartRep) reps4).otaVersion != 3) {
                        onOtaError2(205214, "FUN_SENDER_OTA_START");
                        return;
                    }
                    // maxLimit from the device sets the packet size before any data chunk is
                    // built.
                    otaSession.setPacketSize(((OTAStartRep) reps4).maxLimit);
                    sendOtaFileInfo();
                }
                break;
            case 0x0d:
                Reps reps5 = ret.reps;
                if (reps5 instanceof OTAFileRep) {
                    if (((OTAFileRep) reps5).state == 0) {
                        OTAFileRep fileRep = (OTAFileRep) reps5;
                        // State 0 means the device accepted the file description. The offset to
                        // resume from is derived from the reply and sent back in a 0x0e request.
                        int free = otaSession.getResumeOffset(fileRep);
                        sendOtaFileReply(free);
                    } else {
                        onOtaError2(205214, "FUN_SENDER_OTA_FILE");
                    }
                }
                break;
            case 0x0e:
                Reps reps6 = ret.reps;
                if (reps6 instanceof OTAOffsetRep) {
                    // The device's offset overrides the session position and the first chunk goes
                    // out. From here each 0x0f reply with state 0 triggers the next chunk, until
                    // buildDataPackage returns null and the 0x10 frame closes the transfer.
                    otaSession.setOffsetIndex2(((OTAOffsetRep) reps6).offset);
                    sendOtaNextChunk();
                }
                break;
            case 0x0f:
                Reps reps7 = ret.reps;
                if (reps7 instanceof OTASendRep) {
                    if (((OTASendRep) reps7).state == 0) {
                        // A non-zero state stops the chain, because no further chunk is requested.
                        sendOtaNextChunk();
                    } else {
                        onOtaError2(205214, "FUN_SENDER_OTA_UPGRADE");
                    }
                }
                break;
            case 0x10:
                Reps reps8 = ret.reps;
                if (reps8 instanceof OTAResultRep) {
                    if (((OTAResultRep) reps8).state == 0) {
                        // The type passed on comes from the inherited otaInfo, not from
                        // otaSession.
                        onOtaSuccess(otaInfo.type);
                    } else {
                        onOtaError2(205214, "TY_LOG_MSG_RESULT_FAIL");
                    }
                }
                break;
            case 0x23:
                Reps reps14 = ret.reps;
                if (reps14 instanceof DataTransferRep) {
                    // The device payload is handed on unparsed; sendRawData sends the same code in
                    // the other direction.
                    dispatchReceivedData(((DataTransferRep) reps14).value);
                }
                break;
            case 0x22:
                Reps reps15 = ret.reps;
                if (reps15 instanceof WiFiConfigResultRep) {
                    int type = ((WiFiConfigResultRep) reps15).type;
                    // The device's type value reaches bleEventListener as a plain code and is
                    // dropped when no listener is set.
                    if (null != bleEventListener) bleEventListener.onCode(type);
                }
                break;
            case 0x21://返回是否收到给WIFI配网信息的消息
                Reps reps19 = ret.reps;
                if (reps19 instanceof SendWiFiInfoRep) {
                    boolean sendStatus = ((SendWiFiInfoRep) reps19).status;
                    L.d(TAG3, "dealWithResponse:FUN_SENDER_WIFI_INFO, sendStatus = " + sendStatus);
                    // Completes sendActivateInfo: its send callback only logs on success, so this
                    // reply is what reports the outcome.
                    onSendActivateInfoSuccess(sendStatus);
                }
                break;
            case 0x1a://wifi信息（2.0配网）
                if (ret.reps instanceof WiFiDevInfoRep) {
                    L.d(TAG3, "dealWithResponse:FUN_SENDER_WIFI_INFO, WiFiDevInfoRep:" + JSONObject.toJSONString(ret.reps));
                    onFetchWifiDevInfoSuccess((WiFiDevInfoRep) ret.reps);

                }
                break;
            case 0x1c://返回是否收到给WIFI配网信息的消息 2.0配网
                Reps reps23 = ret.reps;
                if (reps23 instanceof SendWiFiInfoRep) {
                    boolean sendStatus = ((SendWiFiInfoRep) reps23).status;
                    L.d(TAG3, "dealWithResponse:FUN_SENDER_WIFI_INFO_2, sendStatus = " + sendStatus);
                    // Completes sendWifiInfo the same way, with the status the device returns.
                    onSendWifiInfoSuccess(sendStatus);
                }
                break;
            case 0x1b:
                Reps reps20 = ret.reps;
                if (reps20 instanceof SendDevActivateInfoRep) {
                    int status = ((SendDevActivateInfoRep) reps20).status;
                    L.d(TAG3, "dealWithResponse:FUN_SENDER_DEVICE_ACTIVATE_INFO, status = " + status);

                    // Status 0 finishes activation and 1 asks for the next part, so
                    // sendDevActivateInfo runs again and restarts the timeout. Statuses 2 and 3
                    // map to 205226 and 205227. Any other value calls nothing and leaves the
                    // pending timeout message in place.
                    if (status == 0) {
                        onSendDeviceActivatedInfoSuccess();
                    } else if (status == 1) {
                        //需要继续分包
                        sendDevActivateInfo();
                    } else if (status == 2) {
                        onSendDeviceActivatedInfoError(205226, "SEND_DEV_ACTIVATE_INFO_SUBCONTRACT_ERROR");
                    } else if (status == 3) {
                        onSendDeviceActivatedInfoError(205227, "SEND_DEV_ACTIVATE_INFO_UNKNOWN_ERROR");
                    }
                }
                break;
            case 0x1e:
                // Every path acks the report: a failed parse or a body of another type still
                // reaches sendNetStatusSwitch, which sends 0x01 only when success() is false.
                boolean isParseSuccess = ret.reps.success();
                if (!isParseSuccess) {
                    L.e(TAG3, "dealWithResponse:FUN_RECEIVE_NET_STATUS parse error " + ret);
                } else {
                    Reps reps21 = ret.reps;
                    if (reps21 instanceof DeviceNetStatusRep) {
                        int status = ((DeviceNetStatusRep) reps21).status;
                        L.i(TAG3, "handlerBusinessRet:FUN_RECEIVE_NET_STATUS =  status =  " + status);
                        if (null != deviceCallback) {
                            // Tag 2 carries the device's status integer to deviceCallback as the
                            // holder's payload.
                            MeshResultHolder deviceEvent = new MeshResultHolder(ret.sn, 2);
                            deviceEvent.setPayload(status);
                            deviceCallback.onResult(deviceEvent);
                        }
                    }
                }
                sendNetStatusSwitch(ret.sn, isParseSuccess);
                break;
            default:
                break;
        }
    }


    /**
     * Reports support unconditionally.
     */
    @Override
    public boolean isSupported() {
        return true;
    }

    /**
     * Writes go to CHAR_2B11 on SERVICE_1910, and notifications come from CHAR_2B10 on
     * SERVICE_1910_ALT. Registering this as the data listener is what routes notifications into
     * onDataReceived. The timeout is 40000 ms, or 40 s.
     */
    @Override
    public ChannelUuidPair createConnectParams() {
        return new ChannelUuidPair.ChannelConfigBuilder()
                .setMac(mac)
                .setWriteChannel(new ChannelUuidPair.ChannelUuidPairEntry(BleUuids.SERVICE_1910, BleUuids.CHAR_2B11))
                .setNotifyChannel(new ChannelUuidPair.ChannelUuidPairEntry(BleUuids.SERVICE_1910_ALT, BleUuids.CHAR_2B10))
                .setDataListener(this)
                .setTimeout(40000L)
                .setChannelConfig(connectConfig.channelConfig)
                .build();
    }

    /**
     * While connecting the request uses mode 4 (localKey only, no IV); otherwise it uses mode 1
     * with authKey and the configured IV. The initial flag value 2 is overwritten in both
     * branches. The 0x00 reply completes the fetch through onFetchDeviceInfoSuccess, so onSuccess
     * here only logs.
     */
    @Override
    public void fetchDeviceInfo(FetchDeviceInfoParam params, ResultCallback<DeviceInfo> response) {
        super.fetchDeviceInfo(params, response);
        byte[] secretKey = null;
        byte[] pv = null;
        int securityFlag = 2;
        if (params.connecting) {
            //入网模式
            securityFlag = 4;
            secretKey = getSecretKey(securityFlag);
        } else {
            securityFlag = 1;
            secretKey = loadKeyOne();
            pv = loadKeyTwo();
        }

        sendRequest(new X2Request.X2RequestBuilder()
                .setAckSn(0)
                .setCode(0x00)
                .setPayloadSeed(new byte[0])
                .setPayloadFlag(0)
                .setSecretKey(secretKey)
                .setRandomIv(pv)
                .setSecurityFlag(securityFlag)
                .setKeyProvider(new CompletionCallback() {
                    @Override
                    public void onError(Exception e) {
                        // A failed send completes the fetch with 205204.
                        onFetchDeviceInfoError(205204, "FETCH_DEVICE_INFO_ERROR");
                    }

                    @Override
                    public void onSuccess() {
                        L.d(TAG3, "onCommandSuccess() called");
                    }
                }).build());
    }

    /**
     * A reconnect pairs with mode 5 (localKey plus srand), and a first pairing with mode 2
     * (authKey plus srand). The payload is the uuid bytes, then the login key bytes, then the
     * devId bytes zero-padded to 22. The 0x01 reply completes the call.
     */
    @Override
    public void pairDevice2(PairParam param, ResultCallback<PairResult> response) {
        super.pairDevice2(param, response);
        L.d(TAG3, "pairDevice() called with: param = [" + param + "], response = [" + response + "]");
        int secretMode = 2;
        byte[] secretKey;
        if (param.reconnect) {
            secretMode = 5;
            secretKey = loadKeyFive();
        } else {
            secretMode = 2;
            secretKey = loadKeyThree();
        }
        byte[] token = ByteCodec.toBytes(param.uuid);

        byte[] bytes;
        byte[] name;
        if (param.preConnect) {
            //档位类型的，名称填写为空
            bytes = new byte[6];
            name = new byte[22];
            Arrays.fill(bytes, (byte) 0);
            Arrays.fill(name, (byte) 0);
        } else {
            bytes = ByteCodec.toBytes(param.loginKey);
            name = ByteCodec.toBytes(param.devId);
        }
        // Pads name to 22 bytes: a 20-byte devId gets 2 zero bytes. A name longer than 22 bytes
        // makes the length negative, and the allocation throws NegativeArraySizeException.
        byte[] complementArray = new byte[22 - name.length];
        Arrays.fill(complementArray, (byte) 0);

        List<byte[]> outList = new ArrayList<>();
        outList.add(token);
        outList.add(bytes);
        outList.add(name);
        outList.add(complementArray);

        // concatAll joins the parts in list order, which is the layout the device reads.
        byte[] payload = ByteUtil.concatAll(outList);
        sendRequest(new X2Request.X2RequestBuilder()
                .setAckSn(0)
                .setCode(0x01)//设备配对
                .setPayloadSeed(payload)
                .setPayloadFlag(payload.length)
                .setSecretKey(secretKey)
                .setSecurityFlag(secretMode)
                .setKeyProvider(new TagErrorCallback(TAG3))
                .build());
    }

    /**
     * Sends code 0x03 with an empty payload under mode 5. The callback gets an empty string as
     * soon as the frame is sent, and the device's 0x03 reply is only logged by dealWithResponse.
     */
    @Override
        public void syncAllDps(final ResultCallback<String> callback) {
        L.d(TAG3, "syncDeviceAllDps: ");
        sendRequest(new X2Request.X2RequestBuilder()
                .setAckSn(0)
                .setCode(0x03)
                .setPayloadSeed(new byte[0])
                .setPayloadFlag(0)
                .setSecretKey(getSecretKey(5))
                .setSecurityFlag(5)
                .setKeyProvider(new CompletionCallback() {
                    @Override
                    public void onError(Exception e) {
                        if (null != callback)
                            callback.onError(205200, "SEND_COMMAND_ERROR");
                    }

                    @Override
                    public void onSuccess() {
                        if (null != callback)
                            callback.onSuccess("");
                    }
                }).build());
    }

    /**
     * Missing lists or an empty dpIds are rejected with 205203 before any packet is built.
     * PacketCodec.buildPackets combines the three lists into one payload sent as 0x02 under mode
     * 5. The callback reports only the send outcome.
     */
    @Override
            public void sendDps(DpRequestBuilder.ParsedDps dps, final ResultCallback<Boolean> callback) {
        L.d(TAG3, "publishDps: ");
        if (null == dps.dpIds
                || null == dps.dpTypes
                || null == dps.dpPackages
                || dps.dpIds.size() == 0) {
            L.e(TAG3, "sendDps dpIdList is empty");
            if (null != callback) callback.onError(205203, "DPS_IS_INVALID");
            return;
        }
        byte[] payload = PacketCodec.buildPackets(dps.dpIds,
                dps.dpTypes,
                dps.dpPackages);


        //使用S5
        sendRequest(new X2Request.X2RequestBuilder()
                .setAckSn(0)
                .setCode(0x02)//dps命令下发
                .setPayloadSeed(payload)
                .setPayloadFlag(payload.length)
                .setSecretKey(getSecretKey(5))
                .setSecurityFlag(5)//使用 s5
                .setKeyProvider(new CompletionCallback() {
                    @Override
                    public void onError(Exception e) {
                        L.e(TAG3, "publishDps onError: " + e.getMessage());
                        if (null != callback)
                            callback.onError(205200, "SEND_COMMAND_ERROR");
                    }

                    @Override
                    public void onSuccess() {
                        L.d(TAG3, "onCommandSuccess() called");
                        if (null != callback)
                            callback.onSuccess(true);
                    }
                }).build());

    }


    @Override
    public void sendActivateInfo(Map<String, String> map, ResultCallback<Boolean> response) {
        super.sendActivateInfo(map, response);
        //发送激活信息
        //1.将json格式的数据转换为byte[]
        //2增加0x00
        byte[] infoBytes = ByteCodec.stringToBytes(JSON.toJSONString(map));
        // Appends one 0x00 terminator to the JSON bytes, so {"a":"b"} (9 bytes) becomes 10. The
        // frame goes out as 0x21 under mode 2, and the 0x21 reply completes it through
        // onSendActivateInfoSuccess.
        byte[] data = ByteUtil.concat(infoBytes, new byte[]{0});
        sendRequest(new X2Request.X2RequestBuilder()
                .setAckSn(0)
                .setCode(0x21)
                .setPayloadSeed(data)
                .setPayloadFlag(data.length)
                .setSecretKey(getSecretKey(2))
                .setSecurityFlag(2)
                .setKeyProvider(new CompletionCallback() {
                    @Override
                    public void onError(Exception e) {
                        L.e(TAG3, "onError: " + e.getMessage());
                        onSendActivateInfoError(205200, "SEND_COMMAND_ERROR");
                    }

                    @Override
                    public void onSuccess() {
                        L.d(TAG3, "onCommandSuccess() called");
                    }
                }).build());
    }

    /**
     * Uses the same JSON-plus-terminator encoding as sendActivateInfo but sends 0x1c under mode 5.
     * The 0x1c reply completes it, and a send failure reports 205200 through onSendWifiInfoError.
     */
    @Override
    public void sendWifiInfo(Map<String, String> map, ResultCallback<Boolean> response) {
        super.sendWifiInfo(map, response);
        //发送激活信息
        //1.将json格式的数据转换为byte[]
        //2增加0x00
        byte[] infoBytes = ByteCodec.stringToBytes(JSON.toJSONString(map));
        byte[] data = ByteUtil.concat(infoBytes, new byte[]{0});

        //使用S5
        sendRequest(new X2Request.X2RequestBuilder()
                .setAckSn(0)
                .setCode(0x1c)//wifi 激活信息
                .setPayloadSeed(data)
                .setPayloadFlag(data.length)
                .setSecretKey(getSecretKey(5))
                .setSecurityFlag(5)//使用 s5
                .setKeyProvider(new CompletionCallback() {
                    @Override
                    public void onError(Exception e) {
                        L.e(TAG3, "onError: " + e.getMessage());
                        onSendWifiInfoError(205200, "SEND_COMMAND_ERROR");
                    }

                    @Override
                    public void onSuccess() {
                        L.d(TAG3, "onCommandSuccess() called");
                    }
                }).build());
    }


    @Override
    public void sendDeviceActivatedInfo(Map<String, Object> map, int i, ResultCallback<Boolean> response) {
        super.sendDeviceActivatedInfo(map, i, response);
        // activateInfo is stored before the first send, because sendDevActivateInfo and every
        // repeat read that field.
        activateInfo = new ActivateInfo.ActivateInfoBuilder()
                .setType(i)
                .setParams(map)
                .build();

        //发送激活信息
        sendDevActivateInfo();
    }

    /**
     * Sends a single 0x00 byte as code 0x22, under mode 5 when secure and mode 2 otherwise. Flag
     * and key use the same condition, so they always match. Both outcomes are only logged.
     */
    @Override
            public void onLinkChanged(boolean secure) {
        byte[] header = new byte[1];
        header[0] = (byte) 0x00;
        sendRequest(new X2Request.X2RequestBuilder()
                .setAckSn(0)
                .setCode(0x22)
                .setPayloadSeed(header)
                .setPayloadFlag(header.length)
                .setSecretKey(getSecretKey(secure ? 5 : 2))
                .setSecurityFlag(secure ? 5 : 2)
                .setKeyProvider(new CompletionCallback() {
                    @Override
                    public void onError(Exception e) {
                        L.e(TAG3, "onError: " + e.getMessage());
                    }

                    @Override
                    public void onSuccess() {
                        L.d(TAG3, "onCommandSuccess() called");
                    }
                }).build());
    }


    /**
     * Sends the current activateInfo.getData() as code 0x1b under mode 2. It is called first by
     * sendDeviceActivatedInfo and again for each 0x1b reply with status 1.
     */
    public void sendDevActivateInfo() {
        // Removing before posting keeps a single pending timeout, restarted for every part, so
        // only a gap of DEFAULT_TIMEOUT_MS after the latest part triggers it.
        handler.removeMessages(WHAT_SEND_DEVICE_ACTIVATED_TIMEOUT);
        handler.sendEmptyMessageDelayed(WHAT_SEND_DEVICE_ACTIVATED_TIMEOUT, DEFAULT_TIMEOUT_MS);
        byte[] data = activateInfo.getData();
        sendRequest(new X2Request.X2RequestBuilder()
                .setAckSn(0)
                .setCode(0x1b)//设备激活状态
                .setPayloadSeed(data)
                .setPayloadFlag(data.length)
                .setSecretKey(getSecretKey(2))
                .setSecurityFlag(2)
                .setKeyProvider(new CompletionCallback() {
                    @Override
                    public void onError(Exception e) {
                        L.e(TAG3, "onError: " + e.getMessage());
                        onSendDeviceActivatedInfoError(205221, "BLE_SEND_ERROR");
                    }

                    @Override
                    public void onSuccess() {
                        L.d(TAG3, "onCommandSuccess() called");
                    }
                }).build());
    }


    /**
     * Requests code 0x1a with an empty payload under mode 2. The WiFiDevInfoRep reply completes
     * the call through onFetchWifiDevInfoSuccess.
     */
    @Override
    public void fetchWifiDevInfo(ResultCallback<WiFiDevInfo> response) {
        super.fetchWifiDevInfo(response);
        sendRequest(new X2Request.X2RequestBuilder()
                .setAckSn(0)
                .setCode(0x1a)//获取 wifi基本信息
                .setPayloadSeed(new byte[0])
                .setPayloadFlag(0)
                .setSecretKey(getSecretKey(2))
                .setSecurityFlag(2)
                .setKeyProvider(new CompletionCallback() {
                    @Override
                    public void onError(Exception e) {
                        L.e(TAG3, "onError: " + e.getMessage());
                        onFetchWifiDeviceInfoError(205221, "BLE_SEND_ERROR");
                    }

                    @Override
                    public void onSuccess() {
                        L.d(TAG3, "onCommandSuccess() called");
                    }
                }).build());
    }

    @Override
    public void onOtaStart(OtaParam params, ProgressListener response) {
        super.onOtaStart(params, response);
        // A fresh session replaces any earlier one, so the reply cases of this upgrade never see
        // state from a previous run. super.onOtaStart runs before otaInfo.type is read.
        otaSession = new OtaV2DataModel(otaInfo.type, params.fileInfo, params.firmware);
        sendOtaStart();
    }

    /**
     * Sends 0x05 under mode 5. A true callback means only that the frame was sent; the device's
     * status in the 0x05 reply is just logged.
     */
    @Override
    public void unbindDevice(final ResultCallback<Boolean> callback) {
        sendRequest(new X2Request.X2RequestBuilder()
                .setAckSn(0)
                .setCode(0x05)//解绑
                .setPayloadSeed(new byte[0])
                .setPayloadFlag(0)
                .setSecretKey(getSecretKey(5))
                .setSecurityFlag(5)
                .setKeyProvider(new CompletionCallback() {
                    @Override
                    public void onError(Exception e) {
                        L.e(TAG3, "unbindDevice onError: " + e.getMessage());
                        if (null != callback)
                            callback.onError(205200, "SEND_COMMAND_ERROR");
                    }

                    @Override
                    public void onSuccess() {
                        L.d(TAG3, "onCommandSuccess() called");
                        if (null != callback)
                            callback.onSuccess(true);
                    }
                }).build());

    }

    /**
     * Same pattern as unbindDevice with code 0x06, whose reply status is likewise only logged.
     */
    @Override
            public void resetDevice(final ResultCallback<Boolean> callback) {
        sendRequest(new X2Request.X2RequestBuilder()
                .setAckSn(0)
                .setCode(0x06)//重置设备,恢复出厂设置
                .setPayloadSeed(new byte[0])
                .setSecretKey(getSecretKey(5))
                .setSecurityFlag(5)
                .setKeyProvider(new CompletionCallback() {
                    @Override
                    public void onError(Exception e) {
                        L.e(TAG3, "resetDevice onError: " + e.getMessage());
                        if (null != callback)
                            callback.onError(205200, "SEND_COMMAND_ERROR");
                    }

                    @Override
                    public void onSuccess() {
                        L.d(TAG3, "onCommandSuccess() called");
                        if (null != callback)
                            callback.onSuccess(true);
                    }
                }).build());
    }

    /**
     * Answers the events raised by cases 0x8011 and 0x8012: type 0 sends the timestamp string and
     * type 1 the date and time bytes, each acked with event.getCode() as the sn. A payload that is
     * not a Long, or any other type, sends nothing, and response is never called.
     */
    @Override
            public void send(MeshResultHolder event, ResultCallback<Boolean> response) {
        if (event.getType() == 0) {//发送时间戳
            if (event.getPayload() instanceof Long) {
                long timeStamp = (Long) event.getPayload();
                sendTimestampString(timeStamp, event.getCode());
            }
        } else if (event.getType() == 1) {//发送时间结构
            if (event.getPayload() instanceof Long) {
                long timeStamp = (Long) event.getPayload();
                sendDateTimeBytes(timeStamp, event.getCode());
            }
        }
    }

    /**
     * Builds the four-byte status ack: dpSn, size, the low byte of flag, then 0x00 for ack or 0x01
     * for nack. For example, flag 0x102 is sent as 0x02. The frame reuses the report's code and sn
     * under mode 5.
     */
    private void sendStatusReport(int cmd, int frameNum, boolean ack, byte dpSn, byte size, int flag) {
        int securityMode = 5;
        byte status = ack ? (byte) 0x00 : (byte) 0x01;
        byte[] payload = new byte[4];
        payload[0] = dpSn;
        payload[1] = size;
        payload[2] = (byte) flag;
        payload[3] = status;
        sendRequest(new X2Request.X2RequestBuilder()
                .setAckSn(frameNum)
                .setCode(cmd)
                .setPayloadSeed(payload)
                .setPayloadFlag(payload.length)
                .setSecretKey(getSecretKey(securityMode))
                .setSecurityFlag(securityMode)//使用 s5
                .setKeyProvider(new TagErrorCallback(TAG3))
                .build());
    }

    /**
     * One-byte ack under mode 5 that reuses the report's code and sn: 0x00 when the body parsed as
     * expected, 0x01 otherwise.
     */
    private void sendAckReport(int cmd, int frameNum, boolean ack) {
        int securityMode = 5;
        byte status = (byte) 0x00;
        if (!ack) {
            status = (byte) 0x01;
        }
        byte[] payload = new byte[1];
        payload[0] = status;

        sendRequest(new X2Request.X2RequestBuilder()
                .setAckSn(frameNum)
                .setCode(cmd)
                .setPayloadSeed(payload)
                .setPayloadFlag(payload.length)
                .setSecretKey(getSecretKey(securityMode))
                .setSecurityFlag(securityMode)//使用 s5
                .setKeyProvider(new TagErrorCallback(TAG3))
                .build());
    }

    /**
     * The payload is the millisecond timestamp as 13 ASCII digits followed by the short encoding
     * of the time-zone offset in hours. For example, 999 becomes 0000000000999; longer values are
     * not trimmed.
     */
    private void sendTimestampString(long timeStamp, int sn) {
        String strExpose = String.valueOf(timeStamp);
        StringBuilder builder = new StringBuilder(strExpose);
        int strLength = strExpose.length();
        // left-pad the millisecond timestamp with zeros to 13 digits
        for (int i = strLength; i < 13; i++) {
            builder.insert(0, "0");
        }
        byte[] asciis = AsciiCodec.toAsciiBytes(builder.toString());
        byte[] payload = ByteUtil.concat(asciis, ByteUtils3.toShortBytes(TimeZoneUtils.getTimeZoneOffsetHours()));
        sendRequest(new X2Request.X2RequestBuilder()
                .setAckSn(sn)
                .setCode(0x8011)//P2.x设备 响应 配网模式网关时间戳
                .setPayloadSeed(payload)
                .setPayloadFlag(payload.length)
                .setSecretKey(getSecretKey(5))
                .setSecurityFlag(5)//使用 s5
                .setKeyProvider(new TagErrorCallback(TAG3))
                .build());
    }

    /**
     * Builds seven bytes: year minus 2000, month 1 to 12, day, hour, minute, second, and weekday 0
     * to 6 with Sunday as 0. The time-zone short follows, and the frame goes out as 0x8012.
     */
    private void sendDateTimeBytes(long timeStamp, int sn) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timeStamp);
        // Subtracting the default zone's offset makes the Calendar's local fields read UTC; in a
        // zone at +8 h, 08:00 local gives 00:00.
        int time = -TimeZone.getDefault().getOffset(timeStamp);
        calendar.add(Calendar.MILLISECOND, time);
        // The year travels as an offset from 2000 in one byte, so only offsets 0 to 255 survive
        // the cast unchanged.
        int year = calendar.get(Calendar.YEAR) - 2000;
        int month = calendar.get(Calendar.MONTH) + 1;
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);
        int second = calendar.get(Calendar.SECOND);
        int week = calendar.get(Calendar.DAY_OF_WEEK) - 1;
        byte[] plainTime = new byte[7];
        plainTime[0] = (byte) year;
        plainTime[1] = (byte) month;
        plainTime[2] = (byte) day;
        plainTime[3] = (byte) hour;
        plainTime[4] = (byte) minute;
        plainTime[5] = (byte) second;
        plainTime[6] = (byte) week;
        byte[] payload = ByteUtil.concat(plainTime, ByteUtils3.toShortBytes(TimeZoneUtils.getTimeZoneOffsetHours()));
        sendRequest(new X2Request.X2RequestBuilder()
                .setAckSn(sn)
                .setCode(0x8012)
                .setPayloadSeed(payload)
                .setPayloadFlag(payload.length)
                .setSecretKey(getSecretKey(5))
                .setSecurityFlag(5)//使用 s5
                .setKeyProvider(new TagErrorCallback(TAG3))
                .build());
    }

    /**
     * First upgrade step: one byte holding otaInfo.type, sent as 0x0c. The 0x0c reply decides
     * whether the upgrade continues.
     */
    public void sendOtaStart() {
        byte[] data = new byte[1];
        int deviceType = otaInfo.type;
        data[0] = (byte) deviceType;
        sendRequest(new X2Request.X2RequestBuilder()
                .setAckSn(0)
                .setCode(0x0c)
                .setPayloadSeed(data)
                .setPayloadFlag(data.length)
                .setSecretKey(getSecretKey(5))
                .setSecurityFlag(5)//使用 s5
                .setKeyProvider(otaSendCallback("FUN_SENDER_OTA_START"))
                .build());
    }

    /**
     * Second step, sent after an accepted 0x0c reply: otaSession builds the file description from
     * otaInfo.fileInfo.
     */
    private void sendOtaFileInfo() {
        byte[] data = otaSession.buildOtaStartPackage(otaInfo.fileInfo);
        sendRequest(new X2Request.X2RequestBuilder()
                .setAckSn(0)
                .setCode(0x0d)
                .setPayloadSeed(data)
                .setPayloadFlag(data.length)
                .setSecretKey(getSecretKey(5))
                .setSecurityFlag(5)//使用 s5
                .setKeyProvider(otaSendCallback("FUN_SENDER_OTA_FILE"))
                .build());
    }


    /**
     * Third step: the session's type byte followed by the intToBytes encoding of the resume offset
     * taken from the 0x0d reply, sent as 0x0e.
     */
    private void sendOtaFileReply(int fileSize) {
        byte[] prifix = new byte[1];
        prifix[0] = (byte) otaSession.getType();
        byte[] sizeBytes = ByteCodec.intToBytes(fileSize);
        byte[] data = ByteUtil.concat(prifix, sizeBytes);
        sendRequest(new X2Request.X2RequestBuilder()
                .setAckSn(0)
                .setCode(0x0e)
                .setPayloadSeed(data)
                .setPayloadFlag(data.length)
                .setSecretKey(getSecretKey(5))
                .setSecurityFlag(5)//使用 s5
                .setKeyProvider(otaSendCallback("FUN_SENDER_OTA_OFFSET"))
                .build());
    }

    /**
     * Reports progress, then builds the next chunk. A non-null chunk goes out as 0x0f. Once
     * buildDataPackage returns null, the transfer closes with a 0x10 frame carrying the type byte,
     * and its reply decides success.
     */
    private void sendOtaNextChunk() {
        onOtaPercentUpdate(otaSession.getProgress());
        L.d(TAG3, "[send] sendOTAData3 percent = " + otaSession.getProgress() + "%, index = " + otaSession.getPackageIndex());
        X2Request req = null;
        byte[] trunk = otaSession.buildDataPackage();
        if (null != trunk) {
            req = new X2Request.X2RequestBuilder()
                    .setAckSn(0)
                    .setCode(0x0f)
                    .setPayloadSeed(trunk)
                    .setPayloadFlag(trunk.length)
                    .setSecretKey(getSecretKey(5))
                    .setSecurityFlag(5)//使用 s5
                    .setKeyProvider(otaSendCallback("FUN_SENDER_OTA_UPGRADE"))
                    .build();
            // Only data chunks are marked enabled; the closing 0x10 frame is built without this
            // call.
            req.setEnabled(true);
        } else {
            byte[] packet = null;
            packet = new byte[1];
            packet[0] = (byte) otaSession.getType();
            req = new X2Request.X2RequestBuilder()
                    .setAckSn(0)
                    .setCode(0x10)
                    .setPayloadSeed(packet)
                    .setPayloadFlag(packet.length)
                    .setSecretKey(getSecretKey(5))
                    .setSecurityFlag(5)//使用 s5
                    .setKeyProvider(new TagErrorCallback(TAG3))
                    .build();

        }
        sendRequest(req);
    }

    /**
     * 发送网关和设备开关机状态同步
     */
    private void sendNetStatusSwitch(int sn, boolean status) {
        // Acks a 0x1e net-status report under mode 5 with the report's sn: 0x00 if it parsed, 0x01
        // if not. The key comes straight from loadKeyFive, the same key getSecretKey(5) returns.
        byte securKeyBy = 5;
        byte[] securKey = loadKeyFive();
        byte statusByte = status ? (byte) 0x00 : (byte) 0x01;
        byte[] payload = new byte[1];
        payload[0] = statusByte;
        sendRequest(new X2Request.X2RequestBuilder()
                .setAckSn(sn)
                .setCode(0x1e)
                .setPayloadSeed(payload)
                .setPayloadFlag(payload.length)
                .setSecretKey(securKey)
                .setSecurityFlag(securKeyBy)//使用 s5
                .setKeyProvider(new CompletionCallback() {
                    @Override
                    public void onError(Exception e) {
                        L.e(TAG3, "onError: " + e.getMessage());
                    }

                    @Override
                    public void onSuccess() {
                        L.d(TAG3, "onCommandSuccess() called");
                    }
                })
                .build());
    }

    /**
     * 发送原始数据
     */
    @Override
    public void sendRawData(final byte[] data, final IResultCallback callback) {
        // Null or empty data is rejected with 205202 before any frame is built; otherwise the
        // bytes go unchanged as 0x23 under mode 5. This callback takes error codes as strings,
        // unlike the ResultCallback methods.
        if (data != null && data.length != 0) {
            int securKeyBy = 5;
            byte[] securKey = getSecretKey(securKeyBy);

                sendRequest(new X2Request.X2RequestBuilder()
                        .setAckSn(0)
                        .setCode(0x23)
                        .setPayloadSeed(data)
                        .setPayloadFlag(data.length)
                        .setSecretKey(securKey)
                        .setSecurityFlag(securKeyBy)//使用 s5
                        .setKeyProvider(new CompletionCallback() {
                            @Override
                            public void onError(Exception e) {
                                L.e(TAG3, "onError: " + e.getMessage());
                                if (null != callback)
                                    callback.onError("205200", "SEND_COMMAND_ERROR");
                            }

                            @Override
                            public void onSuccess() {
                                if (null != callback)
                                    callback.onSuccess();
                            }
                        })
                        .build());
        } else {
            if (null != callback)
                callback.onError("205202", "PARAM_ERROR");
        }
    }

    /**
     * A null id list is replaced in the caller's own query object with an empty list, which gives
     * an empty 0x03 payload like syncAllDps. Each id becomes one byte, and null ids become 0.
     */
    @Override
            public void requestDpIds(DpRequestBuilder.DpIds query, final ResultCallback<Boolean> response) {
        if (query.dpIds == null) {
            query.dpIds = new ArrayList<>();
        }
        byte[] payload = new byte[query.dpIds.size()];
        for (int i = 0; i < query.dpIds.size(); i++) {
            // Only the low 8 bits of each id survive the cast; for example, 300 is sent as 44.
            payload[i] = (byte) (query.dpIds.get(i) == null ? 0 : query.dpIds.get(i));
        }
        sendRequest(new X2Request.X2RequestBuilder()
                .setAckSn(0)
                .setCode(0x03)
                .setPayloadSeed(payload)
                .setPayloadFlag(payload.length)
                .setSecretKey(loadKeyFive())
                .setSecurityFlag(5)
                .setKeyProvider(new CompletionCallback() {
                    @Override
                    public void onError(Exception e) {
                        if (null != response)
                            response.onError(205200, "SEND_COMMAND_ERROR");
                    }

                    @Override
                    public void onSuccess() {
                        if (null != response)
                            response.onSuccess(true);
                    }
                }).build());

    }


    /**
     * Data channels are not offered here: a non-null listener always gets 205201, and nothing is
     * opened.
     */
    @Override
    public void openDataChannel(String s, int channel, DataChannelListener listener) {
        if (listener != null) {
            listener.onFail(205201, "FUNCTION_NOT_SUPPORT");
        }
    }
}
