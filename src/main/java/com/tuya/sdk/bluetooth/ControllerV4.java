/*
 * Drives a Bluetooth LE device through a framed request and reply protocol: MTU setup, key
 * retrieval from the cloud, a device-info handshake, optional certificate authentication, pairing,
 * data-point commands, time sync and firmware upgrade. Outgoing commands are built with
 * X2Request.X2RequestBuilder. Each carries a command code, a payload, the negotiated packet size
 * held in protocolVersion, and a secret key chosen together with a security flag from 1 to 5.
 * Incoming notifications reach onFrameReceived, are parsed by ProtocolDataReceiver and dispatched
 * by code in handleResponse, which sends the next request, calls the cloud through deviceBusiness,
 * or posts a numbered message to the inherited handler. Each multi-step flow moves on only when
 * the device's reply to the previous step arrives, so steps run in a fixed order, with shared
 * state kept in pairBean, authResult, dpSequence and upgradeModel.
 */
package com.tuya.sdk.bluetooth;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Message;
import android.text.TextUtils;

import com.tuya.sdk.ble.core.connect.bean.AuthKeyBean;
import com.tuya.sdk.ble.core.connect.bean.SecurityRandomEncrypt;
import com.tuya.sdk.ble.core.connect.bean.SecurityServerCert;
import com.tuya.sdk.ble.core.packet.bean.DataTransferRep;
import com.tuya.sdk.ble.core.packet.bean.DeviceInfoRep;
import com.tuya.sdk.ble.core.packet.bean.DeviceStatusSendRep;
import com.tuya.sdk.ble.core.packet.bean.DpsReportRep;
import com.tuya.sdk.ble.core.packet.bean.DpsSendRep;
import com.tuya.sdk.ble.core.packet.bean.OTAFileRep;
import com.tuya.sdk.ble.core.packet.bean.OTAOffsetRep;
import com.tuya.sdk.ble.core.packet.bean.OTAResultRep;
import com.tuya.sdk.ble.core.packet.bean.OTASendRep;
import com.tuya.sdk.ble.core.packet.bean.OTAStartRep;
import com.tuya.sdk.ble.core.packet.bean.PairRep;
import com.tuya.sdk.ble.core.packet.bean.ResetRep;
import com.tuya.sdk.ble.core.packet.bean.Ret;
import com.tuya.sdk.ble.core.packet.bean.SecurityAuth1Rep;
import com.tuya.sdk.ble.core.packet.bean.SecurityAuth2Rep;
import com.tuya.sdk.ble.core.packet.bean.SecurityAuth3Rep;
import com.tuya.sdk.ble.core.packet.bean.Time1ReqRep;
import com.tuya.sdk.ble.core.packet.bean.Time2ReqRep;
import com.tuya.sdk.ble.core.packet.bean.TimeDpsReportRep;
import com.tuya.sdk.ble.core.packet.bean.UnbindRep;
import com.tuya.sdk.ble.service.request.XRequest;
import com.tuya.sdk.blelib.connect.response.BleMtuResponse;
import com.tuya.smart.android.ble.api.ConfigErrorBean;
import com.tuya.smart.android.ble.api.DataChannelListener;
import com.tuya.smart.android.ble.api.OnBleUpgradeListener;
import com.tuya.smart.android.common.utils.L;
import com.tuya.smart.android.network.Business;
import com.tuya.smart.android.network.http.BusinessResponse;
import com.tuya.smart.sdk.api.IResultCallback;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;
import java.util.UUID;

/**
 * 对应v4协议的连接处理类
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class ControllerV4 extends AbstractBleController implements BleCommandHandler {

    public static final String TAG = "tyble_ControllerV4";
    /**
     * MTU requested in configureMtu; the granted value minus 3 becomes protocolVersion.
     */
    public static final int MTU_SIZE = 517;
    /**
     * Turns raw notification bytes into Ret objects in onFrameReceived; it is built with this
     * controller as its argument in the constructor.
     */
    public ProtocolDataReceiver dataReceiver;
    /**
     * Holds the firmware file and send position during an upgrade; created in startUpgrade and
     * read by every OTA step in handleResponse and by the OTA send methods.
     */
    public BleUpgradeV3DataModel upgradeModel;
    /**
     * Packet size passed to every request builder and also sent as two big-endian bytes in the
     * first secure request; it stays 20 until configureMtu succeeds, after which a granted MTU of
     * 517 gives 514.
     */
    public int protocolVersion = 20;//v4 协议使用的mtu默认为20
    /**
     * Cloud result from validateDevCert, kept between step three and step four of certificate
     * authentication because authServerCert sends it back to the cloud together with the device's
     * signature.
     */
    public String authResult = "";
    /**
     * Sequence number for outgoing data-point packets; reset to 0 when pairing succeeds and
     * incremented before each sendCommand packet is built, so the first command after pairing
     * carries 1.
     */
    public int dpSequence = 0;

    public ControllerV4() {
        dataReceiver = new ProtocolDataReceiver(this);
    }

    /**
     * Dispatches a parsed reply by its command code. Most cases first check reps.success() and, on
     * failure, log and sometimes post 304 or send a failure ack. They then check the concrete
     * reply type before casting, so a reply of an unexpected type is ignored. The outcome is a
     * further request, a cloud call or a numbered message posted to handler.
     */
    private void handleResponse(Ret ret) {
        switch (ret.code) {
            case 0:
                if (!ret.reps.success()) {
                    L.e(TAG, "dealWithResponse:FUN_SENDER_DEVICE_INFO parse error " + ret);
                } else if (ret.reps instanceof DeviceInfoRep) {

                    // Copies the handshake fields into pairBean; srand, authKey and newAuthKey
                    // feed getSecretKey2 and getSecretKey5, so every later encrypted request
                    // depends on this reply having been handled.
                    DeviceInfoRep deviceInfoRep = (DeviceInfoRep) ret.reps;
                    pairBean.dv = deviceInfoRep.deviceVersion;
                    pairBean.pv = deviceInfoRep.protocolVersion;
                    pairBean.srand = deviceInfoRep.srand;
                    pairBean.authKey = deviceInfoRep.authKey;
                    pairBean.oldDevId = deviceInfoRep.devId;
                    pairBean.mv = deviceInfoRep.mcuVersion;
                    pairBean.newAuthKey = deviceInfoRep.newAuthKey;
                    // Unconfigured device: a device that is already bound stops with message 101.
                    // Otherwise v4NeedAuth decides between message 122 followed by the certificate
                    // flow from fetchServerCert, and message 102 at once.
                    if (pairBean.isNoConfig()) {
                        if (deviceInfoRep.isBind) {
                            L.e(TAG, "dealWithResponse: FUN_SENDER_DEVICE_INFO device is already bind , stop config");
                            handler.sendEmptyMessage(101);
                        } else {
                            if (deviceInfoRep.v4NeedAuth) {
                                handler.sendEmptyMessage(122);
                                fetchServerCert();
                            } else {
                                handler.sendEmptyMessage(102);
                            }
                        }
                    } else {
                        // Configured device: authentication runs only when both flags are set. It
                        // then sends the one-byte no-certificate form through sendServerCert(true,
                        // null) without asking the cloud for a certificate; otherwise message 117
                        // is posted.
                        if (deviceInfoRep.v4NeedAuth
                                && deviceInfoRep.v4NeedServerAuth) {
                            handler.sendEmptyMessage(122);

                            sendServerCert(true, null);
                        } else {
                            handler.sendEmptyMessage(117);
                        }
                    }
                }
                break;
            case 1:
                if (!ret.reps.success()) {
                    L.e(TAG, "dealWithResponse:FUN_SENDER_PAIR parse error " + ret);
                } else if (ret.reps instanceof PairRep) {
                    PairRep pairRep = (PairRep) ret.reps;
                    // On a successful bind the data-point sequence restarts at 0, so the next
                    // sendCommand numbers its packet 1; a failed bind posts 107 and leaves
                    // isPaired unchanged.
                    if (pairRep.bindStatus) {
                        L.d(TAG, "dealWithResponse:FUN_SENDER_PAIR  bind success");
                        pairBean.isPaired = true;
                        dpSequence = 0;
                        handler.sendEmptyMessage(108);
                    } else {
                        L.e(TAG, "dealWithResponse:FUN_SENDER_PAIR bind fail");
                        handler.sendEmptyMessage(107);
                    }
                }
                break;
            case 2:
            // Code 39 is the command sendCommand sends; its reply gets the same log-only handling
            // as code 2.
            case 39:
                if (!ret.reps.success()) {
                    L.e(TAG, "dealWithResponse:FUN_SENDER_DPS parse error " + ret);
                } else if (ret.reps instanceof DpsSendRep) {
                    boolean status = ((DpsSendRep) ret.reps).status;
                    L.i(TAG, "dealWithResponse:FUN_SENDER_DPS, sendDpsRet = " + status);
                }
                break;
            case 5:
                if (!ret.reps.success()) {
                    L.e(TAG, "dealWithResponse:FUN_SENDER_UNBIND parse error " + ret);
                } else if (ret.reps instanceof UnbindRep) {
                    boolean unbindRet = ((UnbindRep) ret.reps).status;
                    L.e(TAG, "dealWithResponse:FUN_SENDER_UNBIND, unbindRet = " + unbindRet);
                    // Message 112 is posted whether or not the device reports success;
                    // updateDeviceState then receives the outcome, with a reason text only on
                    // failure.
                    handler.sendEmptyMessage(112);
                    if (unbindRet) {
                        updateDeviceState(true, "");
                    } else {
                        updateDeviceState(false, "unbindRet = " + unbindRet);
                    }
                }
                break;
            case 6:
                if (!ret.reps.success()) {
                    L.e(TAG, "dealWithResponse:FUN_SENDER_DEVICE_RESET parse error " + ret);
                } else if (ret.reps instanceof ResetRep) {
                    boolean resetRet = ((ResetRep) ret.reps).status;
                    L.e(TAG, "dealWithResponse:FUN_SENDER_DEVICE_RESET, resetRet = " + resetRet);
                    // Same handling as unbind: message 112 first, then the reset outcome goes to
                    // updateDeviceState.
                    handler.sendEmptyMessage(112);
                    if (resetRet) {
                        updateDeviceState(true, "");
                    } else {
                        updateDeviceState(false, "resetRet = " + resetRet);
                    }
                }
                break;
            case 3:
                if (!ret.reps.success()) {
                    L.e(TAG, "dealWithResponse:FUN_SENDER_DEVICE_STATUS parse error " + ret);
                } else if (ret.reps instanceof DeviceStatusSendRep) {
                    boolean statusQueryRet = ((DeviceStatusSendRep) ret.reps).status;
                    L.d(TAG, "dealWithResponse:FUN_SENDER_DEVICE_STATUS, statusQueryRet = " + statusQueryRet);
                }
                break;
            case 32774://DP接收
                // A report that failed to parse is still acknowledged, with zeroed fields and
                // status false, so the ack's last byte is 1.
                if (!ret.reps.success()) {
                    L.e(TAG, "dealWithResponse:FUN_RECEIVE_DP2 parse error " + ret);
                    sendDpsReportAck(ret.code, ret.sn, 0, 0, 0, 0, false);
                } else if (ret.reps instanceof DpsReportRep) {
                    DpsReportRep dpResponse = (DpsReportRep) ret.reps;
                    // The ack goes out before the cache update and echoes the report's version,
                    // sn, type and flag; this untimed form passes 0 as the time, while code 32775
                    // below passes dpTime.
                    sendDpsReportAck(ret.code, ret.sn, dpResponse.version, dpResponse.sn, dpResponse.type, dpResponse.flag, true);
                    dpCache.updateDpStatus(-1, dpResponse.flag, 0, dpResponse.bleDpResponseBean, false);
                }
                break;
            case 32775://带时间DP接收
                if (!ret.reps.success()) {
                    L.e(TAG, "dealWithResponse:FUN_RECEIVE_TIME_DP parse error " + ret);
                    sendDpsReportAck(ret.code, ret.sn, 0, 0, 0, 0, false);
                } else if (ret.reps instanceof TimeDpsReportRep) {
                    TimeDpsReportRep dpResponse = (TimeDpsReportRep) ret.reps;
                    sendDpsReportAck(ret.code, ret.sn, dpResponse.version, dpResponse.sn, dpResponse.type, dpResponse.flag, true);
                    dpCache.updateDpStatus(-1, dpResponse.flag, dpResponse.dpTime, dpResponse.bleDpResponseBean, false);
                }

                break;
            case 32785:
                if (!ret.reps.success()) {
                    L.e(TAG, "dealWithResponse:FUN_RECEIVE_TIME1_REQ parse error " + ret);
                } else if (ret.reps instanceof Time1ReqRep) {
                    // Both time requests go through fetchTimeAndSend, which picks the reply format
                    // from the same code it is given here.
                    fetchTimeAndSend(ret.sn, ret.code);
                }
                break;
            case 32786:
                if (!ret.reps.success()) {
                    L.e(TAG, "dealWithResponse:FUN_RECEIVE_TIME2_REQ parse error " + ret);
                } else if (ret.reps instanceof Time2ReqRep) {
                    fetchTimeAndSend(ret.sn, ret.code);
                }
                break;
            case 12:
                logError("[receive] ret = " + ret);
                if (!ret.reps.success()) {
                    L.e(TAG, "dealWithResponse:FUN_SENDER_OTA_START parse error " + ret);
                    handler.sendEmptyMessage(304);
                } else if (ret.reps instanceof OTAStartRep) {
                    OTAStartRep startRep = (OTAStartRep) ret.reps;
                    // Only a reply that allows the update and has otaVersion 3 proceeds: maxLimit
                    // goes to setPackageSize before loadFile runs. Any other reply, like a parse
                    // failure, posts 304.
                    if (startRep.allowUpdate && startRep.otaVersion == 3) {
                        upgradeModel.setPackageSize(startRep.maxLimit);
                        upgradeModel.loadFile();

                    } else {
                        handler.sendEmptyMessage(304);
                    }
                }
                break;
            case 13:
                logError("[receive] ret = " + ret);
                if (!ret.reps.success()) {
                    L.e(TAG, "dealWithResponse:FUN_SENDER_OTA_FILE parse error " + ret);
                    handler.sendEmptyMessage(304);
                } else if (ret.reps instanceof OTAFileRep) {
                    OTAFileRep fileRep = (OTAFileRep) ret.reps;
                    if (fileRep.state == 0) {
                        // The model turns the device's file reply into a start offset, which is
                        // sent back with code 14; a non-zero state posts 304 instead.
                        int accessOffset = upgradeModel.getFileAccessIndex(fileRep);
                        sendOtaOffset(accessOffset);
                    } else {
                        handler.sendEmptyMessage(304);
                    }
                }
                break;
            case 14:
                logError("[receive] ret = " + ret);
                if (!ret.reps.success()) {
                    L.e(TAG, "dealWithResponse:FUN_SENDER_OTA_OFFSET parse error " + ret);
                    handler.sendEmptyMessage(304);
                } else if (ret.reps instanceof OTAOffsetRep) {
                    OTAOffsetRep offsetRep = (OTAOffsetRep) ret.reps;
                    // The offset chosen by the device is stored in the model, then sendOtaData
                    // sends the first package.
                    upgradeModel.setOffset(offsetRep.offset);
                    sendOtaData();
                }
                break;
            case 15:
                if (!ret.reps.success()) {
                    L.e(TAG, "dealWithResponse:FUN_SENDER_OTA_UPGRADE parse error " + ret);
                    logError("[receive][error] ret = " + ret);
                    handler.sendEmptyMessage(304);
                } else if (ret.reps instanceof OTASendRep) {
                    OTASendRep sendRep = (OTASendRep) ret.reps;
                    // Each accepted package (state 0) triggers the next sendOtaData call, so data
                    // moves one package per reply; sendOtaData switches to code 16 once the model
                    // has no package left.
                    if (sendRep.state == 0) {
                        sendOtaData();
                    } else {
                        logError("[receive][error] ret = " + ret);
                        handler.sendEmptyMessage(304);
                    }
                }
                break;
            case 16:
                logError("[receive] ret = " + ret);
                if (!ret.reps.success()) {
                    L.e(TAG, "dealWithResponse:FUN_SENDER_OTA_UPGRADE parse error " + ret);
                    handler.sendEmptyMessage(304);
                } else if (ret.reps instanceof OTAResultRep) {
                    OTAResultRep resultRep = (OTAResultRep) ret.reps;
                    // Final upgrade result: state 0 posts 305, any other state posts 304.
                    if (resultRep.state == 0) {
                        handler.sendEmptyMessage(305);
                    } else {
                        handler.sendEmptyMessage(304);
                    }
                }
                break;
            case 35:
                if (!ret.reps.success()) {
                    L.e(TAG, "dealWithResponse:FUN_SENDER_DATA_TRANSFER parse error " + ret);
                } else if (ret.reps instanceof DataTransferRep) {
                    // Raw data from the device arrives with code 35, the same code sendRawData
                    // sends, and its value is passed to notifyDataReceived.
                    notifyDataReceived(((DataTransferRep) ret.reps).value);
                }
                break;
            case 21:
                // Certificate replies for codes 21 to 23 check only the reply type and its state:
                // state 0 moves on to the next cloud call, any other state posts 123.
                if (ret.reps instanceof SecurityAuth1Rep) {
                    SecurityAuth1Rep result = (SecurityAuth1Rep) ret.reps;
                    if (result.state == 0) {
                        encryptByServerCert(result.deviceRandom);
                    } else {
                        handler.sendEmptyMessage(123);
                    }
                }
                break;
            case 22:
                if (ret.reps instanceof SecurityAuth2Rep) {
                    SecurityAuth2Rep result2 = (SecurityAuth2Rep) ret.reps;
                    if (result2.state == 0) {
                        // The device certificate in the code 22 reply starts step three, the cloud
                        // check in authDeviceCert.
                        authDeviceCert(result2.deviceCert);
                    } else {
                        handler.sendEmptyMessage(123);
                    }
                }
                break;
            case 23:
                if (ret.reps instanceof SecurityAuth3Rep) {
                    SecurityAuth3Rep result3 = (SecurityAuth3Rep) ret.reps;
                    if (result3.state == 0) {
                        // The signature in the code 23 reply goes to the final cloud decision in
                        // authServerCert.
                        authServerCert(result3.serverRandomSign);
                    } else {
                        handler.sendEmptyMessage(123);
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * 配置MTU
     */
    private void configureMtu() {
        // Requests MTU_SIZE for pairBean.address. On code 0 the 3-byte ATT header is taken off the
        // granted MTU to set protocolVersion, so 517 becomes 514, and fetchAuthKey continues the
        // handshake. Any other code posts 210 and the handshake stops here.
        BluetoothClientHolder.getInstance().getBluetoothClient().configMtu(pairBean.address, MTU_SIZE, new BleMtuResponse() {

            @Override
            public void onResponse(int code, Integer configMtu) {
                L.d(TAG, "onResponse() called with: code = [" + code + "], configMtu = [" + configMtu + "]");
                logInfo("onResponse() called with: code = [" + code + "], configMtu = [" + configMtu + "]");
                if (code == 0) {
                    protocolVersion = configMtu - 3;
                    fetchAuthKey();
                } else {
                    handler.sendEmptyMessage(210);
                }
            }
        });

    }

    /**
     * 通过云端获取authkey
     */
    private void fetchAuthKey() {
        // An unconfigured device first needs the cloud's encrypted auth key, stored as
        // serverAuthKey before sendSecureRequest runs because getSecretKey1 reads it while the
        // request is built. A configured device skips the cloud and uses key 4 with no random IV.
        if (pairBean.isNoConfig()) {
            deviceBusiness.getAuthKey(pairBean.uuid, new Business.ResultListener<AuthKeyBean>() {
                @Override
                public void onSuccess(BusinessResponse businessResponse, AuthKeyBean authKeyBean, String s) {
                    L.i(TAG, "onSuccess() called with: businessResponse = [" + businessResponse + "], s = [" + authKeyBean + "], s2 = [" + s + "]");
                    logInfo("onSuccess() called with: businessResponse = [" + businessResponse + "], s = [" + authKeyBean + "], s2 = [" + s + "]");
                    // A cloud reply that arrives after the device went offline is dropped without
                    // sending anything.
                    if (!isOnline()) {
                        return;
                    }
                    // A non-empty error code from the cloud is copied into configError and message
                    // 114 is posted; no request is sent to the device.
                    if (!TextUtils.isEmpty(authKeyBean.getErrorCode())) {
                        configError = new ConfigErrorBean();
                        configError.devId = authKeyBean.getDevId();
                        configError.errorCode = authKeyBean.getErrorCode();
                        configError.errorMsg = authKeyBean.getErrorMsg();
                        configError.iconUrl = authKeyBean.getIconUrl();
                        configError.name = authKeyBean.getName();
                        handler.sendEmptyMessage(114);
                        return;
                    }
                    pairBean.serverAuthKey = authKeyBean.encryptedAuthKey;
                    // The cloud random, decoded from hex, becomes the random IV of the first
                    // request, sent under security flag 1.
                    byte[] deviceRandom = ByteUtils3.hexToBytes(authKeyBean.random);
                    sendSecureRequest(getSecretKey1(), deviceRandom, 1);
                }

                @Override
                public void onFailure(BusinessResponse businessResponse, AuthKeyBean authKeyBean, String s) {
                    L.d(TAG, "onFailure() called with: businessResponse = [" + businessResponse.getErrorCode() + "], s = [" + businessResponse.getErrorMsg() + "]");
                    // Clearing serverAuthKey makes getSecretKey1 return an empty array after a
                    // failed fetch; message 110 reports the failure.
                    pairBean.serverAuthKey = "";
                    handler.sendEmptyMessage(110);
                    logInfo("[getAuthKey]onFailure() called with: businessResponse = [" + businessResponse.getErrorCode() + "], s = [" + businessResponse.getErrorMsg() + "]");
                }
            });
        } else {
            sendSecureRequest(getSecretKey4(), null, 4);
        }
    }


    /**
     * 发送设备信息查询命令
     */
    private void sendSecureRequest(byte[] securityKey, byte[] random, int securityFlag) {
        // The code 0 payload is only protocolVersion as two big-endian bytes, so 514 gives 0x02
        // 0x02; the device answers with the DeviceInfoRep handled first in handleResponse.
        byte[] input = ByteUtils2.shortToBytesBE(protocolVersion);
        sendRequest(new X2Request.X2RequestBuilder()
                .setAckSn(0)
                .setCode(0)
                .setPayloadSeed(input)
                .setPayloadFlag(input.length)
                .setSecretKey(securityKey)
                .setRandomIv(random)
                .setProtocolVersion(protocolVersion)
                .setSecurityFlag(securityFlag)
                .setKeyProvider(new CompletionCallback() {
                    @Override
                    public void onSuccess() {

                    }

                    @Override
                    public void onError(Exception e) {

                    }
                })
                .build());
    }

    /**
     * 发送OTA文件信息
     */
    private void sendOtaFileInfo() {
        // The start package is built by the model from productId. Like the other OTA requests here
        // it is sent at BLOCK level, and lastActiveTime is refreshed after the send.
        byte[] info = upgradeModel.buildStartPackage(pairBean.productId);
        XRequest request = new X2Request.X2RequestBuilder()
                .setAckSn(0)
                .setCode(13)
                .setPayloadSeed(info)
                .setProtocolVersion(protocolVersion)
                .setPayloadFlag(info.length)
                .setSecretKey(getSecretKey5())
                .setSecurityFlag(5)
                .setKeyProvider(new CompletionCallback() {
                    @Override
                    public void onSuccess() {
                        L.d(TAG, "onCommandSuccess() called");
                    }

                    @Override
                    public void onError(Exception e) {
                        L.e(TAG, "onError: " + e.getMessage());
                    }
                })
                .build();
        request.setLevel(XRequest.Level.BLOCK);
        sendRequest(request);
        lastActiveTime = System.currentTimeMillis();
    }

    /**
     * 发送OTA数据的起始偏移
     */
    private void sendOtaOffset(int offset) {
        // The payload is the upgrade type as one byte followed by the offset encoded by
        // ByteUtils3.intToBytes.
        byte[] data = new byte[]{(byte) upgradeModel.getUpgradeType()};
        byte[] info = ByteUtils2.concatBytes(data, ByteUtils3.intToBytes(offset));
        XRequest request = new X2Request.X2RequestBuilder()
                .setAckSn(0)
                .setCode(14)
                .setPayloadSeed(info)
                .setProtocolVersion(protocolVersion)
                .setPayloadFlag(info.length)
                .setSecretKey(getSecretKey5())
                .setSecurityFlag(5)
                .setKeyProvider(new CompletionCallback() {
                    @Override
                    public void onSuccess() {
                        L.d(TAG, "onCommandSuccess() called");
                    }

                    @Override
                    public void onError(Exception e) {
                        L.e(TAG, "onError: " + e.getMessage());
                    }
                })
                .build();

        request.setLevel(XRequest.Level.BLOCK);

        sendRequest(request);
        lastActiveTime = System.currentTimeMillis();
    }

    /**
     * 发送给蓝牙设备的OTA数据，数据发完后发送OTA结果请求
     */
    private void sendOtaData() {
        // Message 306 is posted on every call, even when the in-progress check below then stops
        // the send.
        handler.sendEmptyMessage(306);
        logError("[send] sendOTAData3 percent = " + upgradeModel.getProgress() + "%, index = " + upgradeModel.getPackageIndex());
        // If the upgrade is no longer in progress nothing is sent, so the reply-driven chain of
        // OTA packages ends here.
        if (!isOtaInProgress()) {
            logError("[ota error] isOta Status = false");
            return;
        }
        // A non-null package is the next data package, sent with code 15; null means the file is
        // used up, and code 16 with the upgrade type asks for the final result, which
        // handleResponse maps to 305 or 304.
        byte[] data = upgradeModel.getRequestPackage();
        XRequest request;
        if (data != null) {
            request = new X2Request.X2RequestBuilder()
                    .setAckSn(0)
                    .setCode(15)
                    .setPayloadSeed(data)
                    .setProtocolVersion(protocolVersion)
                    .setPayloadFlag(data.length)
                    .setSecretKey(getSecretKey5())
                    .setSecurityFlag(5)
                    .setKeyProvider(new CompletionCallback() {
                        @Override
                        public void onSuccess() {
                            L.d(TAG, "onCommandSuccess() called");
                        }

                        @Override
                        public void onError(Exception e) {
                            L.e(TAG, "onError: " + e.getMessage());
                        }
                    })
                    .build();
            request.setEnabled(true);
        } else {
            byte[] input = new byte[1];
            input[0] = (byte) upgradeModel.getUpgradeType();

            request = new X2Request.X2RequestBuilder()
                    .setAckSn(0)
                    .setCode(16)
                    .setPayloadSeed(input)
                    .setProtocolVersion(protocolVersion)
                    .setPayloadFlag(input.length)
                    .setSecretKey(getSecretKey5())
                    .setSecurityFlag(5)
                    .setKeyProvider(new CompletionCallback() {
                        @Override
                        public void onSuccess() {
                            L.d(TAG, "onCommandSuccess() called");
                        }

                        @Override
                        public void onError(Exception e) {
                            L.e(TAG, "onError: " + e.getMessage());
                        }
                    })
                    .build();
        }
        request.setLevel(XRequest.Level.BLOCK);
        sendRequest(request);
        lastActiveTime = System.currentTimeMillis();
    }

    /**
     * 回复蓝牙设备上报的DP数据
     */
    private void sendDpsReportAck(int code, int sn, int dpVersion, int dpSn, int dpType, int dpFlag, boolean status) {
        // The ack payload is 8 bytes: dpVersion, dpSn as 4 big-endian bytes, dpType, dpFlag, and a
        // status byte where 0 means success and 1 means failure. The frame's ack sn is the
        // report's frame sn, and the code echoes the report's code.
        List<byte[]> inputs = new ArrayList<>();
        byte[] dpVerFlag = new byte[1];
        dpVerFlag[0] = (byte) dpVersion;
        inputs.add(dpVerFlag);
        inputs.add(ByteArrayUtils2.int32ToBytesBE(dpSn));
        byte[] typeFlag = new byte[3];
        typeFlag[0] = (byte) dpType;
        typeFlag[1] = (byte) dpFlag;
        typeFlag[2] = status ? (byte) 0 : (byte) 1;
        inputs.add(typeFlag);
        byte[] input = ByteUtils2.joinByteArrays(inputs);

        sendRequest(new X2Request.X2RequestBuilder()
                .setAckSn(sn)
                .setCode(code)
                .setPayloadSeed(input)
                .setProtocolVersion(protocolVersion)
                .setPayloadFlag(input.length)
                .setSecretKey(getSecretKey5())
                .setSecurityFlag(5)
                .setKeyProvider(new CompletionCallback() {
                    @Override
                    public void onSuccess() {

                    }

                    @Override
                    public void onError(Exception e) {

                    }
                })
                .build());
    }

    /**
     * 获取时间并写给蓝牙设备
     */
    private void fetchTimeAndSend(final int sn, final int code) {
        // The cloud value is multiplied by 1000, treating it as seconds, before either writer
        // runs; on failure only logs are written and nothing is sent to the device.
        deviceBusiness.getServerTime(new Business.ResultListener<Long>() {
            @Override
            public void onSuccess(BusinessResponse businessResponse, Long aLong, String s) {
                L.d(TAG, "onSuccess() called with: businessResponse = [" + businessResponse + "], aLong = [" + aLong + "], s = [" + s + "]");
                logInfo("update Time = " + aLong);
                if (code == 32785) {
                    sendTime1(aLong * 1000L, sn);
                } else if (code == 32786) {
                    sendTime2(aLong * 1000L, sn);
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
     * 给蓝牙设备写时间1
     */
    private void sendTime1(long time, int sn) {
        // Milliseconds are written as a decimal string of at least 13 characters, left-padded with
        // zeros, so 5000 becomes 0000000005000; a value with 13 or more digits is left as it is.
        // The UTF-8 digits are followed by the zone hours from toShortBytes.
        String timeStr = String.valueOf(time);
        StringBuilder timeBuilder = new StringBuilder(timeStr);
        for (int i = timeStr.length(); i < 13; i++) {
            timeBuilder.insert(0, "0");
        }
        String timeStrFormat = timeBuilder.toString();
        byte[] timeByte = ByteUtils.encodeUtf8(timeStrFormat);
        byte[] zoneByte = ByteUtils3.toShortBytes(TimeZoneUtils.getTimeZoneOffsetHours());
        logInfo("update Time = " + timeBuilder.toString() + ",zone=  " + TimeZoneUtils.getTimeZoneOffsetHours());
        byte[] inputs = ByteUtils2.concatBytes(timeByte, zoneByte);

        sendRequest(new X2Request.X2RequestBuilder()
                .setAckSn(sn)
                .setCode(32785)
                .setProtocolVersion(protocolVersion)
                .setPayloadSeed(inputs)
                .setPayloadFlag(inputs.length)
                .setSecretKey(getSecretKey5())
                .setSecurityFlag(5)
                .setKeyProvider(new CompletionCallback() {
                    @Override
                    public void onSuccess() {

                    }

                    @Override
                    public void onError(Exception e) {

                    }
                })
                .build());
    }

    /**
     * 给蓝牙设备写时间2
     */
    private void sendTime2(long time, int sn) {
        // Calendar.getInstance uses the default time zone, so the subtraction below shifts the
        // calendar so its fields read the UTC clock time; with an offset of +8 hours a local 08:00
        // is read as 00:00.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);

        // set timezone
        calendar.add(Calendar.MILLISECOND, -TimeZone.getDefault().getOffset(time));

        // Each field must fit in one byte: the year is stored minus 2000, the month is made
        // 1-based, and DAY_OF_WEEK minus 1 maps Sunday to 0 through Saturday to 6.
        int year = calendar.get(Calendar.YEAR) - 2000;
        int month = calendar.get(Calendar.MONTH) + 1;
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int min = calendar.get(Calendar.MINUTE);
        int second = calendar.get(Calendar.SECOND);
        int week = calendar.get(Calendar.DAY_OF_WEEK) - 1;

        logInfo("update2 Time " + " year = " + year + ",month = " + month + ",day = " + day + ",hour = " + hour + ",min = " + min + ",sec = " + second + ",week= " + week + ", zone = " + TimeZoneUtils.getTimeZoneOffsetHours());

        // Seven date bytes are followed by the same zone bytes as in sendTime1, and the frame acks
        // the device's request sn with code 32786.
        byte[] dateTimeBytes = new byte[7];
        dateTimeBytes[0] = (byte) year;
        dateTimeBytes[1] = (byte) month;
        dateTimeBytes[2] = (byte) day;
        dateTimeBytes[3] = (byte) hour;
        dateTimeBytes[4] = (byte) min;
        dateTimeBytes[5] = (byte) second;
        dateTimeBytes[6] = (byte) week;
        byte[] zoneByte = ByteUtils3.toShortBytes(TimeZoneUtils.getTimeZoneOffsetHours());
        byte[] input = ByteUtils2.concatBytes(dateTimeBytes, zoneByte);
        sendRequest(new X2Request.X2RequestBuilder()
                .setAckSn(sn)
                .setCode(32786)
                .setProtocolVersion(protocolVersion)
                .setPayloadSeed(input)
                .setPayloadFlag(input.length)
                .setSecretKey(getSecretKey5())
                .setSecurityFlag(5)
                .setKeyProvider(new CompletionCallback() {
                    @Override
                    public void onSuccess() {

                    }

                    @Override
                    public void onError(Exception e) {

                    }
                })
                .build());
    }

    /**
     * 认证服务端的证书第一步: 从云端获取服务端证书
     */
    private void fetchServerCert() {
        // Step one for an unconfigured device: a cloud failure posts 123, and success sends the
        // public key and CA signature to the device with code 21.
        super.deviceBusiness.fetchServerCert(new Business.ResultListener<SecurityServerCert>() {
            @Override
            public void onSuccess(BusinessResponse businessResponse, SecurityServerCert serverCert, String s) {
                L.d(TAG, "authIdentityAfterDeviceInfo onSuccess: getPublicKey = "
                        + serverCert.getPublicKey() + ", getCaSignature = " + serverCert.getCaSignature());
                // 发送公钥、CA签名给设备
                sendServerCert(false, serverCert);
            }

            @Override
            public void onFailure(BusinessResponse businessResponse, SecurityServerCert securityServerCert, String s) {
                L.e(TAG, " authIdentityAfterDeviceInfo onFailure() called with: getErrorCode = ["
                        + businessResponse.getErrorCode() + "], getErrorMsg = [" + businessResponse.getErrorMsg());

                handler.sendEmptyMessage(123);
            }
        });
    }

    /**
     * 认证服务端的证书第一步: 发送服务端证书给蓝牙设备
     */
    private void sendServerCert(boolean ignore, SecurityServerCert serverCert) {
        // The payload is a flag byte 0x01 followed by the hex-decoded public key and CA signature,
        // or the single byte 0x00 when ignore is true; in that case serverCert is not read and may
        // be null.
        byte[] serverCert1 = null;
        if (!ignore) {
            byte[] dataFlag = new byte[1];
            dataFlag[0] = 0x01; // with cert
            byte[] serverKey = ByteUtils2.hexToBytes(serverCert.getPublicKey());
            byte[] serverSign = ByteUtils2.hexToBytes(serverCert.getCaSignature());
            List<byte[]> bytes = new ArrayList<byte[]>(3);
            bytes.add(dataFlag);
            bytes.add(serverKey);
            bytes.add(serverSign);
            serverCert1 = ByteUtils2.joinByteArrays(bytes);
        } else {
            byte[] dataFlag1 = new byte[1];
            dataFlag1[0] = 0x00;// not with cert and sign
            serverCert1 = dataFlag1;
        }
        L.d(TAG, "step1SendServerCert() called with: cert = [" + ByteUtils2.bytesToHex(serverCert1) + "]");

        byte[] secureKey = null;
        int securityType = 0;

        // An unconfigured device encrypts with key 2 under flag 2 and a configured one with key 5
        // under flag 5; steps two and three repeat the same choice.
        if (pairBean.isNoConfig()) {
            secureKey = getSecretKey2();
            securityType = 2;
        } else {
            secureKey = getSecretKey5();
            securityType = 5;
        }

        sendRequest(new X2Request.X2RequestBuilder()
                .setCode(21)
                .setProtocolVersion(protocolVersion)
                .setPayloadSeed(serverCert1)
                .setPayloadFlag(serverCert1.length)
                .setSecretKey(secureKey)
                .setSecurityFlag(securityType)
                .setKeyProvider(new CompletionCallback() {
                    @Override
                    public void onSuccess() {

                    }

                    @Override
                    public void onError(Exception e) {

                    }
                })
                .build());
    }

    /**
     * 认证服务端的证书第二步: 通过云端加密deviceRandom并返回encryptedVal
     */
    private void encryptByServerCert(String deviceRandom) {
        // The device random from the code 21 reply is encrypted by the cloud; a failure posts 123,
        // and success hands the result to sendEncryptedData.
        super.deviceBusiness.encryptRandom(deviceRandom,
                new Business.ResultListener<SecurityRandomEncrypt>() {

                    @Override
                    public void onSuccess(BusinessResponse businessResponse, SecurityRandomEncrypt encryptRandom, String apiName) {
                        // 发送encryptedVal给设备
                        sendEncryptedData(encryptRandom);
                    }

                    @Override
                    public void onFailure(BusinessResponse businessResponse, SecurityRandomEncrypt o, String s) {
                        L.e(TAG, " step2EncryptDataByServerCert onFailure() called with: getErrorCode = ["
                                + businessResponse.getErrorCode() + "], getErrorMsg = [" + businessResponse.getErrorMsg() + "]");
                        handler.sendEmptyMessage(123);
                    }
                });
    }

    /**
     * 认证服务端的证书第二步: 发送加密过后的数据
     */
    private void sendEncryptedData(SecurityRandomEncrypt encryptRandom) {
        // The payload is 0x00 followed by the hex-decoded encrypted value, so hex A1B2 gives the
        // three bytes 0x00 0xA1 0xB2.
        byte[] input = ByteUtils2.concatBytes(new byte[]{0x00}, ByteUtils2.hexToBytes(encryptRandom.getEncryptedVal()));
        L.d(TAG, "step2SendServerCertEncryptData() called with: input = [" + ByteUtils2.bytesToHex(input) + "]");
        byte[] secureKey = null;
        int securityType = 0;

        if (pairBean.isNoConfig()) {
            secureKey = getSecretKey2();
            securityType = 2;
        } else {
            secureKey = getSecretKey5();
            securityType = 5;
        }

        sendRequest(new X2Request.X2RequestBuilder()
                .setCode(22)
                .setProtocolVersion(protocolVersion)
                .setPayloadSeed(input)
                .setPayloadFlag(input.length)
                .setSecretKey(secureKey)
                .setSecurityFlag(securityType)
                .setKeyProvider(new CompletionCallback() {
                    @Override
                    public void onSuccess() {

                    }

                    @Override
                    public void onError(Exception e) {

                    }
                })
                .build());
    }

    /**
     * 认证服务端的证书第三步: 云端认证deviceCert，得到的authResult返回给蓝牙设备
     */
    private void authDeviceCert(String cert) {

        // The device certificate from the code 22 reply is checked by the cloud together with
        // pairBean.uuid; the result is kept in authResult because step four sends it again.
        super.deviceBusiness.validateDevCert(cert, pairBean.uuid,
                new Business.ResultListener<String>() {
                    @Override
                    public void onSuccess(BusinessResponse businessResponse, String result, String s) {
                        authResult = result;
                        sendServerRandom(result);
                    }

                    @Override
                    public void onFailure(BusinessResponse businessResponse, String s, String s1) {
                        L.e(TAG, "step3AuthDeviceCertByServer onFailure() called with: getErrorCode = ["
                                + businessResponse.getErrorCode() + "], getErrorMsg = [" + businessResponse.getErrorMsg() + "]");
                        handler.sendEmptyMessage(123);
                    }
                });

    }

    /**
     * 认证服务端的证书第三步: 发送authResult给设备
     */
    private void sendServerRandom(String result) {
        // An empty cloud result ends authentication with 123 rather than sending a payload made of
        // the prefix byte alone.
        if (TextUtils.isEmpty(result)) {
            handler.sendEmptyMessage(123);
            return;
        }
        // Same layout as step two: a 0x00 byte followed by the hex-decoded result, sent with code
        // 23.
        byte[] input = ByteUtils2.concatBytes(new byte[]{0x00}, ByteUtils2.hexToBytes(result));

        L.d(TAG, "step3SendServerRandom() called with: input = [" + ByteUtils2.bytesToHex(input) + "]");


        byte[] secureKey = null;
        int securityType = 0;

        if (pairBean.isNoConfig()) {
            secureKey = getSecretKey2();
            securityType = 2;
        } else {
            secureKey = getSecretKey5();
            securityType = 5;
        }

        sendRequest(new X2Request.X2RequestBuilder()
                .setCode(23)
                .setProtocolVersion(protocolVersion)
                .setPayloadSeed(input)
                .setPayloadFlag(input.length)
                .setSecretKey(secureKey)
                .setSecurityFlag(securityType)
                .setKeyProvider(new CompletionCallback() {
                    @Override
                    public void onSuccess() {

                    }

                    @Override
                    public void onError(Exception e) {

                    }
                })
                .build());
    }

    /**
     * 认证服务端的证书第四步: 云端决策请求
     */
    private void authServerCert(String sign) {

        // Final decision: the cloud receives uuid, the stored authResult and the device's
        // signature. True posts 102 for an unconfigured device or 117 for a configured one, the
        // same messages posted when no authentication is needed; false or a failed call posts 123.
        super.deviceBusiness.validatePpk(pairBean.uuid, authResult, sign, new Business.ResultListener<Boolean>() {
            @Override
            public void onSuccess(BusinessResponse businessResponse, Boolean bizResult, String apiName) {
                L.d(TAG, "onSuccess() called wit, bizResult = [" + bizResult + "], apiName = [" + apiName + "]");
                if (bizResult) {
                    if (pairBean.isNoConfig()) {
                        handler.sendEmptyMessage(102);
                    } else {
                        handler.sendEmptyMessage(117);
                    }

                } else {
                    handler.sendEmptyMessage(123);
                }

            }

            @Override
            public void onFailure(BusinessResponse businessResponse, Boolean aBoolean, String s) {
                L.e(TAG, "step4AuthServerCertEncryptData onFailure() called with: getErrorCode = ["
                        + businessResponse.getErrorCode() + "], getErrorMsg = [" + businessResponse.getErrorMsg() + "]");

                handler.sendEmptyMessage(123);
            }
        });
    }

    @Override
    public void onFrameReceived(UUID service, UUID character, byte[] newNotify) {
        L.d(TAG, "onNotificationReceived: " + ByteHexFormatter.toHexString(newNotify));
        logInfo("received: " + ByteHexFormatter.toHexString(newNotify));
        // A null result is ignored. A reply that failed to parse is logged here but still
        // dispatched, so each case in handleResponse decides how to react.
        Ret result = dataReceiver.parseDataReceived(newNotify);
        if (result != null) {

            if (!result.reps.success()) {
                L.e(TAG, "onNotificationReceived: parse error " + result);
            }
            logInfo("[parsed] " + result);
            L.i(TAG, "[parsed] " + result);

            handleResponse(result);

        }
    }

    /**
     * The service and the two characteristics of this protocol; sendRequest falls back to the same
     * service and CHAR_VENDOR_1 for requests that carry no UUIDs.
     */
    @Override
    public UUID getConfigServiceUuid() {
        return BleUuids.SERVICE_FD50;
    }

    @Override
    public UUID getDataCharUuid() {
        return BleUuids.CHAR_VENDOR_1;
    }

    @Override
    public UUID getConfigCharUuid() {
        return BleUuids.CHAR_VENDOR_2;
    }

    @Override
    public boolean handleMessage(Message msg) {
        L.d(TAG, "handleMessage: msg " + msg.what);
        // Message 302 sends the OTA file info and 303 is turned into 304; both return false, and
        // every other message goes to the base class.
        switch (msg.what) {
            case 302:
                sendOtaFileInfo();
                break;
            case 303:
                handler.sendEmptyMessage(304);
                break;
            default:
                return super.handleMessage(msg);
        }
        return false;
    }

    @Override
    public void onConfigStart() {
        // Configuration begins with MTU negotiation; protocolVersion then holds the negotiated
        // size for every later request in the handshake.
        configureMtu();
    }

    @Override
    public void onActivateStart() {
        // The pairing payload is uuid, loginKey and devId as UTF-8, then zero padding that brings
        // devId up to 22 bytes. A 20-byte devId gets 2 padding bytes, and a devId over 22 bytes
        // makes the array size negative and throws.
        byte[] uuidBytes = ByteUtils3.toUtf8Bytes(pairBean.uuid);
        byte[] loginKeyBytes = ByteUtils3.toUtf8Bytes(pairBean.loginKey);
        byte[] devIdBytes = ByteUtils3.toUtf8Bytes(pairBean.devId);
        byte[] paddingBytes = new byte[22 - devIdBytes.length];
        Arrays.fill(paddingBytes, (byte) 0);
        List<byte[]> bytes = new ArrayList<>();
        bytes.add(uuidBytes);
        bytes.add(loginKeyBytes);
        bytes.add(devIdBytes);
        bytes.add(paddingBytes);
        byte[] payload = ByteUtils2.joinByteArrays(bytes);
        XRequest request;
        // The two builders differ only in key: key 2 with flag 2 before the device is configured,
        // key 5 with flag 5 after; the code 1 reply is handled as a PairRep.
        if (pairBean.isNoConfig()) {
            request = new X2Request.X2RequestBuilder()
                    .setAckSn(0)
                    .setCode(1) //request cmd code
                    .setPayloadSeed(payload) //payload input
                    .setProtocolVersion(protocolVersion)
                    .setPayloadFlag(payload.length) //sequence
                    .setSecretKey(getSecretKey2()) //encrypt key
                    .setSecurityFlag(2) //encrypt flag
                    .setKeyProvider(new CompletionCallback() {
                        @Override
                        public void onSuccess() {

                        }

                        @Override
                        public void onError(Exception e) {

                        }
                    })
                    .build();
        } else {
            request = new X2Request.X2RequestBuilder()
                    .setAckSn(0)
                    .setCode(1) //request cmd code
                    .setPayloadSeed(payload) //payload input
                    .setProtocolVersion(protocolVersion)
                    .setPayloadFlag(payload.length) //sequence
                    .setSecretKey(getSecretKey5()) //encrypt key
                    .setSecurityFlag(5) //encrypt flag
                    .setKeyProvider(new CompletionCallback() {
                        @Override
                        public void onSuccess() {

                        }

                        @Override
                        public void onError(Exception e) {

                        }
                    })
                    .build();
        }
        sendRequest(request);
    }

    @Override
    public void onFinish() {
        // Code 3 with an empty payload under key 5; its reply is only logged in handleResponse.
        XRequest request = new X2Request.X2RequestBuilder()
                .setAckSn(0)
                .setCode(3) //request cmd code
                .setPayloadSeed(new byte[0]) //payload input
                .setPayloadFlag(0)
                .setProtocolVersion(protocolVersion)
                .setSecretKey(getSecretKey5()) //encrypt key
                .setSecurityFlag(5) //encrypt flag
                .setKeyProvider(new CompletionCallback() {
                    @Override
                    public void onSuccess() {

                    }

                    @Override
                    public void onError(Exception e) {

                    }
                })
                .build();
        sendRequest(request);
    }

    @Override
    public void onOtaStart() {
        // Starts the upgrade chain with code 12 carrying the one-byte upgrade type, so
        // upgradeModel must already be set by startUpgrade; the code 12 reply then drives the
        // remaining steps.
        int otaType = upgradeModel.getUpgradeType();
        byte[] input = new byte[1];
        input[0] = (byte) otaType;
        XRequest request = new X2Request.X2RequestBuilder()
                .setAckSn(0)
                .setCode(12) //request cmd code
                .setPayloadSeed(input) //payload input
                .setProtocolVersion(protocolVersion)
                .setPayloadFlag(input.length)
                .setSecretKey(getSecretKey5()) //encrypt key
                .setSecurityFlag(5) //encrypt flag
                .setKeyProvider(new CompletionCallback() {
                    @Override
                    public void onSuccess() {

                    }

                    @Override
                    public void onError(Exception e) {

                    }
                })
                .build();
        request.setLevel(XRequest.Level.BLOCK);
        sendRequest(request);
        logError("request OTA");
        lastActiveTime = System.currentTimeMillis();
    }

    @Override
    public int getUpgradeMode() {
        // Returns the model's progress, or 0 while no upgrade model exists.
        if (upgradeModel != null) {
            return upgradeModel.getProgress();
        }
        return 0;
    }

    @Override
    public void startUpgrade(String path, int type, String version, OnBleUpgradeListener listener) {

        // Only types 0 and 1 are accepted; any other type fails the listener and returns before
        // the base class is called. While an upgrade is in progress the existing model is kept, so
        // a second call does not replace its file or position.
        if (type == 0
                || type == 1) {
            if (!isOtaInProgress()) {
                upgradeModel = new BleUpgradeV3DataModel(handler, type, version, path);
            }
        } else {
            listener.onFail("error", "type not support");
            return;
        }

        // Type 1 also records the new version as pairBean.mv before the base class starts the
        // upgrade.
        if (type == 1) {
            pairBean.mv = version;
        }

        super.startUpgrade(type, version, listener);
    }


    @Override
    public void sendRequest(XRequest request) {
        // Requests built without UUIDs get SERVICE_FD50 and CHAR_VENDOR_1 before the base class
        // sends them.
        if (request.getServiceUuid() == null) {
            request.setServiceUuid(BleUuids.SERVICE_FD50);
            request.setCharUuid(BleUuids.CHAR_VENDOR_1);
        }
        super.sendRequest(request);
    }

    @Override
    public byte[] getSecretKey(int flag) {
        // Maps a security flag from 1 to 5 to the matching key; any other flag returns null.
        byte[] cipherKey = null;
        if (flag == 1) {
            cipherKey = getSecretKey1();
        } else if (flag == 2) {
            cipherKey = getSecretKey2();
        } else if (flag == 3) {
            cipherKey = getSecretKey3();
        } else if (flag == 4) {
            cipherKey = getSecretKey4();
        } else if (flag == 5) {
            cipherKey = getSecretKey5();
        }
        return cipherKey;
    }

    /**
     * 由云端返回的serverAuthKey得到的密钥
     */
    public byte[] getSecretKey1() {

        L.i(TAG, "getSecretKey1() called");
        logInfo("[secretKey]getSecretKey1");
        // serverAuthKey is hex text from the cloud; while it is empty the key is an empty array.
        if (!TextUtils.isEmpty(pairBean.serverAuthKey)) {
            return ByteUtils3.hexToBytes(pairBean.serverAuthKey);
        } else {
            return new byte[0];
        }
    }

    /**
     * 配网请求使用的密钥，由authKey（或serverAuthKey）和srand计算
     */
    public byte[] getSecretKey2() {

        L.i(TAG, "getSecretKey2() called");
        logInfo("[secretKey]getSecretKey2");
        // Both srand and authKey must be set, even when newAuthKey selects the cloud key. The base
        // is getSecretKey1 or authKey's bytes passed through md5OrRandom; srand is appended and
        // the result goes through md5OrRandom again.
        if (pairBean.srand == null || pairBean.authKey == null) {
            return new byte[0];
        }
        byte[] tmp = null;
        if (pairBean.newAuthKey) {
            tmp = getSecretKey1();
        } else {
            tmp = PacketCodec.md5OrRandom(pairBean.authKey.getBytes());
        }

        tmp = ByteUtils2.concatBytes(tmp, pairBean.srand);
        return PacketCodec.md5OrRandom(tmp);
    }

    /**
     * 返回空密钥
     */
    public byte[] getSecretKey3() {
        logInfo("[secretKey]getSecretKey3");
        return new byte[0];
    }

    /**
     * 由loginKey计算的密钥
     */
    public byte[] getSecretKey4() {

        L.i(TAG, "getSecretKey4() called");
        logInfo("[secretKey]getSecretKey4");
        // Depends only on loginKey, so it works before srand is known; fetchAuthKey uses it for a
        // configured device's first request.
        if (TextUtils.isEmpty(pairBean.loginKey)) {
            return new byte[0];
        }
        return PacketCodec.md5OrRandom(ByteUtils3.toUtf8Bytes(pairBean.loginKey));
    }

    /**
     * 正常通信使用的密钥，由loginKey和srand计算
     */
    public byte[] getSecretKey5() {

        L.i(TAG, "getSecretKey5() called");
        logInfo("[secretKey]getSecretKey5");
        // loginKey's UTF-8 bytes followed by srand pass through md5OrRandom; until the device-info
        // reply sets srand the key is an empty array.
        if (TextUtils.isEmpty(pairBean.loginKey) || pairBean.srand == null) {
            return new byte[0];
        }
        byte[] keyBytes = ByteUtils2.concatBytes(ByteUtils3.toUtf8Bytes(pairBean.loginKey), pairBean.srand);
        return PacketCodec.md5OrRandom(keyBytes);

    }

    @Override
    public void sendCommand(String devId, String dps, final IResultCallback iControlCallback) {
        L.i(TAG, "sendDps() called with: devId = [" + devId + "], dps = [" + dps + "], iControlCallback = [" + iControlCallback + "]");
        logInfo("[publish] dps = " + dps);
        // While an upgrade is in progress the command fails at once through the callback and
        // nothing is sent.
        if (isOtaInProgress()) {
            iControlCallback.onError("error", "now is upgrade ota");
            L.e(TAG, "now is upgrade ota");
            logInfo("[send][error]now is upgrade ota");
            return;
        }
        DpPackageEncoder.DpEncodeResult dpEncodeResult = DpPackageEncoder.encodeDpsWithType(2, devId, dps);
        // Encoding with type 2 must give ids, types and values and at least one id; otherwise the
        // callback gets an error and the sequence is not advanced.
        if (dpEncodeResult.dpIds == null || dpEncodeResult.dpTypes == null ||
                dpEncodeResult.dpValues == null || dpEncodeResult.dpIds.size() == 0) {
            L.e(TAG, "sendDps dpIdList is empty");
            logInfo("[publish]no dps or dps is invalid");
            iControlCallback.onError("error", "no dps or dps is invalid");
            return;
        }
        // The counter advances before the packet is built, so the reset to 0 on pairing makes the
        // first command 1; it stays advanced even if the send later fails.
        dpSequence++;

        byte[] input = PacketCodec.buildPacketsWithVersion(true, dpSequence, dpEncodeResult.dpIds, dpEncodeResult.dpTypes, dpEncodeResult.dpValues);
        // Sent as code 39; the callback follows the request's completion, while the device's code
        // 39 reply is only logged.
        sendRequest(new X2Request.X2RequestBuilder()
                .setAckSn(0)
                .setCode(39)
                .setPayloadSeed(input)
                .setProtocolVersion(protocolVersion)
                .setPayloadFlag(input.length)
                .setSecretKey(getSecretKey5())
                .setSecurityFlag(5)
                .setKeyProvider(new CompletionCallback() {
                    @Override
                    public void onSuccess() {
                        L.d(TAG, "onCommandSuccess() called");
                        logInfo("[publish] onCommandSuccess ");
                        iControlCallback.onSuccess();
                    }

                    @Override
                    public void onError(Exception e) {
                        L.e(TAG, "onError: " + e.getMessage());
                        logInfo("[publish] error " + e.getMessage());
                        iControlCallback.onError("error", e.getMessage());
                    }
                })
                .build());
        lastActiveTime = System.currentTimeMillis();
    }

    @Override
    public void unbind(final IResultCallback iControlCallback) {
        // Code 5 with an empty payload under key 5; completion goes through V4ConnectCallback, and
        // the device's reply later posts 112 and updates device state.
        sendRequest(new X2Request.X2RequestBuilder()
                .setAckSn(0)
                .setCode(5)
                .setPayloadSeed(new byte[0]) //payload input
                .setPayloadFlag(0) //sequence
                .setProtocolVersion(protocolVersion)
                .setSecretKey(getSecretKey5())
                .setSecurityFlag(5) //encrypt flag
                .setKeyProvider(new V4ConnectCallback(this, iControlCallback))
                .build());
    }

    @Override
    public void resetFactory(final IResultCallback iControlCallback) {
        L.i(TAG, "resetFactory() called with: iControlCallback = [" + iControlCallback + "]");
        // Code 6 with an empty payload under key 5; completion goes through V4ActivateCallback,
        // and the reply is handled like unbind.
        sendRequest(new X2Request.X2RequestBuilder()
                .setAckSn(0)
                .setCode(6) //request cmd code
                .setPayloadSeed(new byte[0]) //payload input
                .setPayloadFlag(0) //sequence
                .setProtocolVersion(protocolVersion)
                .setSecretKey(getSecretKey5()) //encrypt key
                .setSecurityFlag(5) //encrypt flag
                .setKeyProvider(new V4ActivateCallback(this, iControlCallback))
                .build());
    }

    @Override
    public void addDataChannelListener(DataChannelListener dataChannelListener) {
        // This controller offers no data channel; the listener fails at once with -1.
        dataChannelListener.onFail(-1, "not support");
    }

    @Override
    public void sendRawData(final byte[] input, final IResultCallback iControlCallback) {
        // Null or empty input is rejected before anything is sent; a null callback is allowed on
        // every path.
        if (input == null || input.length == 0) {
            if (iControlCallback != null) {
                iControlCallback.onError("error", "data is empty");
            }
            return;
        }
        // Sent as code 35, the same code whose incoming replies handleResponse passes to
        // notifyDataReceived.
        sendRequest(new X2Request.X2RequestBuilder()
                .setAckSn(0)
                .setCode(35)
                .setProtocolVersion(protocolVersion)
                .setPayloadSeed(input)
                .setPayloadFlag(input.length)
                .setSecretKey(getSecretKey5())
                .setSecurityFlag(5)
                .setKeyProvider(new CompletionCallback() {
                    @Override
                    public void onSuccess() {
                        L.d(TAG, "onCommandSuccess() called");
                        if (iControlCallback != null) {
                            iControlCallback.onSuccess();
                        }
                    }

                    @Override
                    public void onError(Exception e) {
                        L.e(TAG, "onError: " + e.getMessage());
                        if (iControlCallback != null) {
                            iControlCallback.onError("error", e.getMessage());
                        }
                    }
                })
                .build());
    }

    /**
     * Empty: closing this controller does no work of its own.
     */
    @Override
    public void close() {

    }
}
