/*
 * Runs a BLE device session over a binary request/response protocol: activation, authentication,
 * datapoint control and reports, unbind and factory reset, time sync, raw data transfer and
 * firmware upgrade (OTA). Outgoing commands are built with X2Request.X2RequestBuilder and passed
 * to sendRequest, each tagged with a numeric code, a payload and a secret key picked by a security
 * flag. Incoming frames go from onFrameReceived through protocolReceiver into dealWithResponse,
 * which switches on the reply code. It updates the shared pairBean, posts numbered messages to the
 * inherited handler, or sends the next request. Device info replies fill pairBean.srand and
 * related fields, which every key derivation after that depends on. The OTA path is a chain: start
 * (12), file header (13), offset (14), repeated data packets (15), result (16), with any failure
 * setting otaErrorCode and posting 304.
 */
package com.tuya.sdk.bluetooth;

import android.annotation.TargetApi;
import android.os.Message;
import android.text.TextUtils;

import com.tuya.sdk.ble.core.connect.bean.AuthKeyBean;
import com.tuya.sdk.ble.core.connect.bean.PairBean;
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
import com.tuya.sdk.ble.core.packet.bean.StatusDpsReportRep;
import com.tuya.sdk.ble.core.packet.bean.StatusTimeDpsReportRep;
import com.tuya.sdk.ble.core.packet.bean.Time1ReqRep;
import com.tuya.sdk.ble.core.packet.bean.Time2ReqRep;
import com.tuya.sdk.ble.core.packet.bean.TimeDpsReportRep;
import com.tuya.sdk.ble.core.packet.bean.UnbindRep;
import com.tuya.sdk.ble.service.request.XRequest;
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

@TargetApi(18)
public class ControllerV2 extends AbstractBleController implements BleCommandHandler {
    public static final String TAG = "tyble_ControllerV2";
    /**
     * Holds the firmware being sent and the transfer position; it stays null until startUpgrade
     * creates it, so the OTA reply branches and sendOtaData assume an upgrade has been started
     * first.
     */
    public BleUpgradeV3DataModel upgradeModel;
    /**
     * Turns raw notification bytes into Ret objects; it is built with this controller.
     */
    public ProtocolDataReceiver protocolReceiver = new ProtocolDataReceiver(this);


    /**
     * Sends the activation request (code 1) whose payload is the UTF-8 bytes of uuid, loginKey and
     * devId followed by zero padding.
     */
    @Override
    public void onActivateStart() {

        byte[] uuidByte = ByteUtils3.toUtf8Bytes(pairBean.uuid);
        byte[] loginKeyByte = ByteUtils3.toUtf8Bytes(pairBean.loginKey);
        byte[] devIdByte = ByteUtils3.toUtf8Bytes(pairBean.devId);


        // devId is padded with zeros to 22 bytes
        byte[] extra = new byte[22 - devIdByte.length];
        // devId plus padding always spans 22 bytes, e.g. a 20-byte devId gets 2 padding bytes; a
        // devId longer than 22 bytes gives a negative array size and new byte[] throws
        // NegativeArraySizeException.
        Arrays.fill(extra, (byte) 0);

        List lst = new ArrayList();
        lst.add(uuidByte);
        lst.add(loginKeyByte);
        lst.add(devIdByte);
        lst.add(extra);
        byte[] data = ByteUtils2.joinByteArrays(lst);

        X2Request request;
        // In the no-config case the payload is keyed with getSecretKey2 under security flag 2;
        // otherwise it uses getSecretKey5 under flag 5. Both keys depend on pairBean.srand, so the
        // device info reply must come first or the key is an empty array.
        if (pairBean.isNoConfig()) {
            request = new X2Request.X2RequestBuilder()
                    .setAckSn(0)
                    .setCode(1)
                    .setPayloadSeed(data)
                    .setPayloadFlag(data.length)
                    .setSecretKey(getSecretKey2())
                    .setSecurityFlag(2)
                    .setKeyProvider(new CompletionCallback() {
                        @Override
                        public void onError(Exception e) {
                        }

                        @Override
                        public void onSuccess() {
                        }
                    })
                    .build();
        } else {
            request = new X2Request.X2RequestBuilder()
                    .setAckSn(0)
                    .setCode(1)
                    .setPayloadSeed(data)
                    .setPayloadFlag(data.length)
                    .setSecretKey(getSecretKey5())
                    .setSecurityFlag(5)
                    .setKeyProvider(new CompletionCallback() {
                        @Override
                        public void onError(Exception e) {
                        }

                        @Override
                        public void onSuccess() {
                        }
                    })
                    .build();

        }
        sendRequest(request);
    }


    /**
     * Sends code 3 with an empty payload under key 5; its reply is handled in dealWithResponse,
     * where it is only logged.
     */
    @Override
    public void onFinish() {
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

                    }

                    @Override
                    public void onSuccess() {
                    }
                })
                .build());
    }

    /**
     * Asks the device to begin an upgrade by sending code 12 with a one-byte payload holding the
     * upgrade type taken from upgradeModel, so startUpgrade must have created the model before
     * this runs.
     */
    @Override
    public void onOtaStart() {
        final int channel = upgradeModel.getUpgradeType();
        // Type 0 is recorded under the "ble_ota_v2" stat label, and any other type under
        // "ble_ota_mcu_v2".
        OtaStatHelper.getInstance().startConfigStat(pairBean.devId, channel == 0 ? "ble_ota_v2" : "ble_ota_mcu_v2");
        XRequest request = new X2Request.X2RequestBuilder()
                .setAckSn(0)
                .setCode(12)
                .setPayloadSeed(new byte[]{(byte) channel})
                .setPayloadFlag(1)
                .setSecretKey(getSecretKey5())
                .setSecurityFlag(5)
                .setKeyProvider(new CompletionCallback() {
                    @Override
                    public void onError(Exception e) {
                    }

                    @Override
                    public void onSuccess() {
                    }
                })
                .build();
        // Level BLOCK is set on this request, as on every other OTA request in this class.
        request.setLevel(XRequest.Level.BLOCK);
        sendRequest(request);

        logError("request OTA");
        // Each OTA send stamps lastActiveTime with the current time.
        lastActiveTime = System.currentTimeMillis();
    }

    /**
     * Reports upgradeModel progress, or 0 when no upgrade has been set up.
     */
    @Override
    public int getUpgradeMode() {
        return upgradeModel != null ? upgradeModel.getProgress() : 0;
    }


    @Override
    public void onConfigStart() {
        requestAuthKey();
    }

    /**
     * Picks the auth route. With no config it fetches an auth key from the server first, then
     * authenticates with key 1 (flag 1) and the server's random value as IV. Otherwise it
     * authenticates at once with key 4 (flag 4) and no IV.
     */
    private void requestAuthKey() {
        if (pairBean.isNoConfig()) {
            deviceBusiness.getAuthKey(pairBean.uuid, new Business.ResultListener<AuthKeyBean>() {
                @Override
                public void onFailure(BusinessResponse businessResponse, AuthKeyBean authKeyBean, String s) {
                    L.d(TAG, "onFailure() called with: businessResponse = [" + businessResponse.getErrorCode() + "], s = [" + businessResponse.getErrorMsg() + "]");
                    // Clearing serverAuthKey makes getSecretKey1 return an empty array after this,
                    // and 110 is posted to the handler.
                    pairBean.serverAuthKey = "";
                    handler.sendEmptyMessage(110);
                    logInfo("[getAuthKey]onFailure() called with: businessResponse = [" + businessResponse.getErrorCode() + "], s = [" + businessResponse.getErrorMsg() + "]");
                }

                @Override
                public void onSuccess(BusinessResponse businessResponse, AuthKeyBean authKeyBean, String s) {
                    L.i(TAG, "onSuccess() called with: businessResponse = [" + businessResponse + "], s = [" + authKeyBean + "], s2 = [" + s + "]");
                    //网络返回authKey,发送authKey给设备验证
                    logInfo("onSuccess() called with: businessResponse = [" + businessResponse + "], s = [" + authKeyBean + "], s2 = [" + s + "]");
                    // The reply comes back asynchronously; if the session is no longer online
                    // nothing is sent or posted.
                    if (!isOnline()) {
                        //会话已中断
                        return;
                    }
                    // A non-empty error code in the server reply is copied into configError and
                    // reported with message 114 instead of authenticating.
                    if (!TextUtils.isEmpty(authKeyBean.getErrorCode())) {
                        configError = new ConfigErrorBean();
                        configError.devId = authKeyBean.getDevId();
                        configError.errorCode = authKeyBean.getErrorCode();
                        configError.errorMsg = authKeyBean.getErrorMsg();
                        configError.iconUrl = authKeyBean.getIconUrl();
                        configError.name = authKeyBean.getName();
                        handler.sendEmptyMessage(114);
                    } else {
                        // The stored hex string is what getSecretKey1 decodes, so it must be set
                        // before sendAuthCommand calls getSecretKey1 on the next line;
                        // authKeyBean.random is decoded from hex into the IV.
                        pairBean.serverAuthKey = authKeyBean.encryptedAuthKey;
                        sendAuthCommand(getSecretKey1(), ByteUtils3.hexToBytes(authKeyBean.random), 1);
                    }

                }
            });
        } else {
            sendAuthCommand(getSecretKey4(), null, 4);
        }
    }

    /**
     * Sends code 0 with an empty payload. The argument named payload becomes the request's secret
     * key, and cipherKey becomes its random IV, which may be null.
     */
    private void sendAuthCommand(byte[] payload, byte[] cipherKey, int securityFlag) {
        sendRequest(new X2Request.X2RequestBuilder()
                .setAckSn(0)
                .setCode(0)
                .setPayloadSeed(new byte[0])
                .setPayloadFlag(0)
                .setSecretKey(payload)
                .setRandomIv(cipherKey)
                .setSecurityFlag(securityFlag)
                .setKeyProvider(new CompletionCallback() {
                    @Override
                    public void onError(Exception e) {

                    }

                    @Override
                    public void onSuccess() {
                    }
                })
                .build());
    }

    /**
     * A null result from the parser is dropped without further action. A result whose reps reports
     * failure is logged here but still dispatched, because dealWithResponse sends failure acks or
     * OTA errors for some codes.
     */
    @Override
    public void onFrameReceived(UUID notifyUUID, UUID chaUUID, byte[] data) {
        L.d(TAG, "onNotificationReceived: " + ByteHexFormatter.toHexString(data));
        logInfo("received: " + ByteHexFormatter.toHexString(data));
        Ret ret;
        ret = protocolReceiver.parseDataReceived(data);
        if (ret != null) {
            if (!ret.reps.success()) {
                L.e(TAG, "onNotificationReceived: parse error " + ret);
            }
            logInfo("[parsed] " + ret);
            L.i(TAG, "[parsed] " + ret);
            dealWithResponse(ret);
        }
    }

    /**
     * Dispatches a parsed reply by ret.code. Each branch checks reps.success() first and acts only
     * when reps is the expected class. A code not listed here is ignored.
     */
    private void dealWithResponse(Ret ret) {
        if (ret.code == 0) {
            if (!ret.reps.success()) {
                L.e(TAG, "dealWithResponse:FUN_SENDER_DEVICE_INFO " + "parse error " + ret);
            } else {
                if (ret.reps instanceof DeviceInfoRep) {
                    DeviceInfoRep deviceInfoRep = (DeviceInfoRep) ret.reps;
                    // These fields feed the key derivations: srand is used by keys 2 and 5, and
                    // authKey and newAuthKey by key 2, so later requests are keyed from this
                    // reply.
                    pairBean.dv = deviceInfoRep.deviceVersion;
                    pairBean.pv = deviceInfoRep.protocolVersion;
                    pairBean.srand = deviceInfoRep.srand;
                    pairBean.authKey = deviceInfoRep.authKey;
                    pairBean.oldDevId = deviceInfoRep.devId;
                    pairBean.mv = deviceInfoRep.mcuVersion;
                    pairBean.newAuthKey = deviceInfoRep.newAuthKey;

                    // In no-config mode a device already bound, and not shared, gets 101, which
                    // stops configuration; otherwise it gets 102. In the other mode 117 is posted
                    // directly.
                    if (pairBean.isNoConfig()) {
                        if (deviceInfoRep.isBind && !pairBean.isShare) {
                            //已被绑定，停止配网
                            L.e(TAG, "dealWithResponse: FUN_SENDER_DEVICE_INFO device is already bind , stop config");
                            handler.sendEmptyMessage(101);
                        } else {
                            handler.sendEmptyMessage(102);
                        }
                    } else {
                        //激活成功
                        handler.sendEmptyMessage(117);
                    }
                }

            }
        } else if (ret.code == 1) {
            if (!ret.reps.success()) {
                L.e(TAG, "dealWithResponse:FUN_SENDER_PAIR " + "parse error " + ret);
            } else {
                if (ret.reps instanceof PairRep) {
                    boolean bindStatus = ((PairRep) ret.reps).bindStatus;
                    if (bindStatus) {
                        L.d(TAG, "dealWithResponse:FUN_SENDER_PAIR " + " bind success");
                        // isPaired is set only on a true bindStatus; 108 reports success and 107
                        // reports failure.
                        pairBean.isPaired = true;
                        handler.sendEmptyMessage(108);
                    } else {
                        L.e(TAG, "dealWithResponse:FUN_SENDER_PAIR " + "bind fail");
                        handler.sendEmptyMessage(107);
                    }
                }
            }
        } else if (ret.code == 2) {
            if (!ret.reps.success()) {
                L.e(TAG, "dealWithResponse:FUN_SENDER_DPS " + "parse error " + ret);
            } else {
                // Replies to datapoint sends (code 2) and status queries (code 3) are only logged;
                // the sender's callback is driven by the request's key provider instead.
                if (ret.reps instanceof DpsSendRep) {
                    DpsSendRep dpsSendRep = (DpsSendRep) ret.reps;
                    boolean sendDpsRet = dpsSendRep.status;
                    L.i(TAG, "dealWithResponse:FUN_SENDER_DPS" + ", sendDpsRet = " + sendDpsRet);
                }
            }
        } else if (ret.code == 3) {
            if (!ret.reps.success()) {
                L.e(TAG, "dealWithResponse:FUN_SENDER_DEVICE_STATUS " + "parse error " + ret);
            } else {
                if (ret.reps instanceof DeviceStatusSendRep) {
                    DeviceStatusSendRep rep = (DeviceStatusSendRep) ret.reps;
                    boolean statusQueryRet = rep.status;
                    L.d(TAG, "dealWithResponse:FUN_SENDER_DEVICE_STATUS" + ", statusQueryRet = " + statusQueryRet);
                }
            }
        } else if (ret.code == 5) {
            if (!ret.reps.success()) {
                L.e(TAG, "dealWithResponse:FUN_SENDER_UNBIND " + "parse error " + ret);
            } else {
                if (ret.reps instanceof UnbindRep) {
                    boolean unbindRet = ((UnbindRep) ret.reps).status;
                    L.e(TAG, "dealWithResponse:FUN_SENDER_UNBIND" + ", unbindRet = " + unbindRet);
                    // Unbind and reset replies both post 112 before updateDeviceState. The status
                    // flag decides between success and a failure message that carries the flag.
                    handler.sendEmptyMessage(112);
                    if (unbindRet) {
                        updateDeviceState(true, "");
                    } else {
                        updateDeviceState(false, "unbindRet = " + unbindRet);
                    }
                }
            }
        } else if (ret.code == 6) {
            if (!ret.reps.success()) {
                L.e(TAG, "dealWithResponse:FUN_SENDER_DEVICE_RESET " + "parse error " + ret);
            } else {
                if (ret.reps instanceof ResetRep) {
                    boolean resetRet = ((ResetRep) ret.reps).status;
                    L.e(TAG, "dealWithResponse:FUN_SENDER_DEVICE_RESET" + ", resetRet = " + resetRet);

                    handler.sendEmptyMessage(112);
                    if (resetRet) {
                        updateDeviceState(true, "");
                    } else {
                        updateDeviceState(false, "resetRet = " + resetRet);
                    }
                }
            }
        } else if (ret.code == 32769) {
            if (!ret.reps.success()) {
                L.e(TAG, "dealWithResponse:FUN_RECEIVE_DP " + "parse error " + ret);
                // A report that fails to parse is still acknowledged, with a failure result, so
                // the device gets a reply either way.
                sendResultAck(32769, ret.sn, false);
            } else {
                if (ret.reps instanceof DpsReportRep) {
                    DpsReportRep rsp = (DpsReportRep) ret.reps;
                    // The ack goes out before the cache update, so a failure inside updateDpStatus
                    // does not hold back the device's ack.
                    sendResultAck(32769, ret.sn, true);//先发送ack ;
                    dpCache.updateDpStatus(-1, 0, 0, rsp.bleDpResponseBean, false);
                }
            }
        } else if (ret.code == 32772) {
            if (!ret.reps.success()) {
                L.e(TAG, "dealWithResponse:FUN_RECEIVE_STATUS_DP " + "parse error " + ret);
                sendResultAck(32772, ret.sn, false);
            } else {
                if (ret.reps instanceof StatusDpsReportRep) {
                    StatusDpsReportRep rsp = (StatusDpsReportRep) ret.reps;
                    // Status reports are acknowledged with sendStatusReport, which echoes rsnh,
                    // rshl and flag back. The flag is also passed to the cache, and code 32773
                    // adds the report's dpTime.
                    sendStatusReport(32772, ret.sn, true, rsp.rsnh, rsp.rshl, rsp.flag);  //先发送ack ;
                    dpCache.updateDpStatus(-1, rsp.flag, 0, rsp.bleDpResponseBean, false);
                }
            }
        } else if (ret.code == 32773) {
            if (!ret.reps.success()) {
                L.e(TAG, "dealWithResponse:FUN_RECEIVE_STATUS_TIME_DP " + "parse error " + ret);
                sendResultAck(32773, ret.sn, false);
            } else {
                if (ret.reps instanceof StatusTimeDpsReportRep) {
                    StatusTimeDpsReportRep rsp = (StatusTimeDpsReportRep) ret.reps;
                    sendStatusReport(32773, ret.sn, true, rsp.rsnh, rsp.rshl, rsp.flag);  //先发送ack ;
                    dpCache.updateDpStatus(-1, rsp.flag, rsp.dpTime, rsp.bleDpResponseBean, false);
                }
            }
        } else if (ret.code == 32771) {
            if (!ret.reps.success()) {
                L.e(TAG, "dealWithResponse:FUN_RECEIVE_TIME_DP " + "parse error " + ret);
                sendResultAck(32771, ret.sn, false);
            } else {
                if (ret.reps instanceof TimeDpsReportRep) {
                    TimeDpsReportRep rsp = (TimeDpsReportRep) ret.reps;
                    sendResultAck(32771, ret.sn, true);//先发送ack ;
                    dpCache.updateDpStatus(-1, 0, rsp.dpTime, rsp.bleDpResponseBean, false);
                }
            }
        } else if (ret.code == 32785) {
            if (!ret.reps.success()) {
                L.e(TAG, "dealWithResponse:FUN_RECEIVE_TIME1_REQ " + "parse error " + ret);
            } else {
                if (ret.reps instanceof Time1ReqRep) {
                    // Both time request codes go to requestTime with the request's sn, so the
                    // reply can be matched; the code selects the reply format.
                    requestTime(ret.sn, ret.code);
                }
            }
        } else if (ret.code == 32786) {
            if (!ret.reps.success()) {
                L.e(TAG, "dealWithResponse:FUN_RECEIVE_TIME2_REQ " + "parse error " + ret);
            } else {
                if (ret.reps instanceof Time2ReqRep) {
                    requestTime(ret.sn, ret.code);
                }
            }
        } else if (ret.code == 12) {
            logError("[receive] ret = " + ret);
            if (!ret.reps.success()) {
                L.e(TAG, "dealWithResponse:FUN_SENDER_OTA_START " + "parse error " + ret);
                otaErrorCode = "BLE_OTA_DEVICE_STATE_FAIL";
                handler.sendEmptyMessage(304);
            } else {
                if (ret.reps instanceof OTAStartRep) {
                    OTAStartRep rsp = (OTAStartRep) ret.reps;
                    // The upgrade goes on only when the device allows it and reports otaVersion 3.
                    // maxLimit sets the package size used to split the file, and loadFile begins
                    // loading it.
                    if (rsp.allowUpdate && rsp.otaVersion == 3) {
                        upgradeModel.setPackageSize(rsp.maxLimit);
                        upgradeModel.loadFile();
                    } else {
                        otaErrorCode = "BLE_OTA_DEVICE_STATE_FAIL";
                        handler.sendEmptyMessage(304);
                    }
                }
            }
        } else if (ret.code == 13) {
            logError("[receive] ret = " + ret);
            if (!ret.reps.success()) {
                L.e(TAG, "dealWithResponse:FUN_SENDER_OTA_FILE " + "parse error " + ret);
                otaErrorCode = "BLE_OTA_DEVICE_FILE_CHECK_FAIL";
                handler.sendEmptyMessage(304);
            } else {
                if (ret.reps instanceof OTAFileRep) {
                    OTAFileRep rsp = (OTAFileRep) ret.reps;
                    // State 0 accepts the file header; the device's reply then decides, through
                    // getFileAccessIndex, which index is sent in the offset request.
                    if (rsp.state == 0) {
                        sendOtaOffset(upgradeModel.getFileAccessIndex(rsp));
                    } else {
                        otaErrorCode = "BLE_OTA_DEVICE_FILE_CHECK_FAIL";
                        handler.sendEmptyMessage(304);
                    }

                }
            }
        } else if (ret.code == 14) {
            logError("[receive] ret = " + ret);
            if (!ret.reps.success()) {
                L.e(TAG, "dealWithResponse:FUN_SENDER_OTA_OFFSET " + "parse error " + ret);
                otaErrorCode = "BLE_OTA_OFFSET_INDEX_FAIL";
                handler.sendEmptyMessage(304);
            } else {
                if (ret.reps instanceof OTAOffsetRep) {
                    OTAOffsetRep rsp = (OTAOffsetRep) ret.reps;
                    // The device's offset becomes the transfer position before the first data
                    // packet is sent.
                    upgradeModel.setOffset(rsp.offset);
                    sendOtaData();
                }
            }
        } else if (ret.code == 15) {
            if (!ret.reps.success()) {
                L.e(TAG, "dealWithResponse:FUN_SENDER_OTA_UPGRADE " + "parse error " + ret);
                logError("[receive][error] ret = " + ret);
                otaErrorCode = "BLE_OTA_ACK_FAIL";
                handler.sendEmptyMessage(304);
            } else {
                if (ret.reps instanceof OTASendRep) {
                    OTASendRep rsp = (OTASendRep) ret.reps;
                    // Each accepted packet (state 0) triggers the next one, so the transfer runs
                    // one packet per acknowledgement until sendOtaData runs out of packets.
                    if (rsp.state == 0) {
                        sendOtaData();
                    } else {
                        logError("[receive][error] ret = " + ret);
                        otaErrorCode = "BLE_OTA_ACK_FAIL";
                        handler.sendEmptyMessage(304);
                    }
                }
            }
        } else if (ret.code == 16) {
            logError("[receive] ret = " + ret);
            if (!ret.reps.success()) {
                L.e(TAG, "dealWithResponse:FUN_SENDER_OTA_UPGRADE " + "parse error " + ret);
                otaErrorCode = "BLE_OTA_RESULT_FAIL";
                handler.sendEmptyMessage(304);
            } else {
                if (ret.reps instanceof OTAResultRep) {
                    OTAResultRep rsp = (OTAResultRep) ret.reps;
                    // Result state 0 posts 305; any other state or a parse failure sets
                    // BLE_OTA_RESULT_FAIL and posts 304.
                    if (rsp.state == 0) {
                        handler.sendEmptyMessage(305);
                    } else {
                        otaErrorCode = "BLE_OTA_RESULT_FAIL";
                        handler.sendEmptyMessage(304);
                    }

                }
            }
        } else if (ret.code == 35) {
            if (!ret.reps.success()) {
                L.e(TAG, "dealWithResponse:FUN_SENDER_DATA_TRANSFER " + "parse error " + ret);
            } else {
                if (ret.reps instanceof DataTransferRep) {
                    DataTransferRep rsp = (DataTransferRep) ret.reps;
                    // Data sent by the device on code 35 goes to notifyDataReceived.
                    notifyDataReceived(rsp.value);
                }
            }
        }
    }

    /**
     * Handles 302 by sending the OTA file header and 303 by reporting BLE_OTA_FILE_LOAD_FAIL
     * through 304. Both return false; every other code goes to the base handler, and its result is
     * returned.
     */
    @Override
    public boolean handleMessage(Message msg) {
        L.d(TAG, "handleMessage: msg " + msg.what);
        switch (msg.what) {
            case 302:
                // OTA file loaded
                otaStartTime = upgradeModel.getFileLength();
                sendOtaFile();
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
     * Sends code 13 with the start package built from the product id; the device's code 13 reply
     * leads to sendOtaOffset.
     */
    private void sendOtaFile() {
        byte[] fileData = upgradeModel.buildStartPackage(pairBean.productId);
        XRequest request = new X2Request.X2RequestBuilder()
                .setAckSn(0)
                .setCode(13)
                .setPayloadSeed(fileData)
                .setPayloadFlag(fileData.length)
                .setSecretKey(getSecretKey5())
                .setSecurityFlag(5)
                .setKeyProvider(new CompletionCallback() {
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
        request.setLevel(XRequest.Level.BLOCK);
        sendRequest(request);
        lastActiveTime = System.currentTimeMillis();
    }

    /**
     * The payload is the upgrade type byte followed by the index as produced by
     * ByteUtils3.intToBytes.
     */
    private void sendOtaOffset(int index) {
        byte[] typeData = new byte[]{(byte) upgradeModel.getUpgradeType()};
        byte[] indexData = ByteUtils3.intToBytes(index);
        byte[] upgradeData = ByteUtils2.concatBytes(typeData, indexData);
        XRequest request = new X2Request.X2RequestBuilder()
                .setAckSn(0)
                .setCode(14)
                .setPayloadSeed(upgradeData)
                .setPayloadFlag(upgradeData.length)
                .setSecretKey(getSecretKey5())
                .setSecurityFlag(5)
                .setKeyProvider(new CompletionCallback() {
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
        request.setLevel(XRequest.Level.BLOCK);
        sendRequest(request);
        lastActiveTime = System.currentTimeMillis();
    }

    /**
     * Sends the next data packet (code 15) or, once the model has none left, the result query
     * (code 16).
     */
    private void sendOtaData() {
        // 306 is posted on every call, even when the in-progress check below stops the send.
        handler.sendEmptyMessage(306);
        logError("[send] sendOTAData3 percent = " + upgradeModel.getProgress() + "%, index = " + upgradeModel.getPackageIndex());
        // When no OTA is in progress the chain stops here without posting an error.
        if (!isOtaInProgress()) {
            logError("[ota error] isOta Status = false");
            return;
        }
        byte[] upgradeData = upgradeModel.getRequestPackage();
        XRequest request;
        if (upgradeData != null) {
            request = new X2Request.X2RequestBuilder()
                    .setAckSn(0)
                    .setCode(15)
                    .setPayloadSeed(upgradeData)
                    .setPayloadFlag(upgradeData.length)
                    .setSecretKey(getSecretKey5())
                    .setSecurityFlag(5)
                    .setKeyProvider(new CompletionCallback() {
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
            // Data packet requests get setEnabled(false); the result query in the other branch
            // does not.
            request.setEnabled(false);
        } else {
            // no package left: ask the device for the upgrade result
            byte[] typeData = new byte[]{(byte) upgradeModel.getUpgradeType()};
            request = new X2Request.X2RequestBuilder()
                    .setAckSn(0)
                    .setCode(16)
                    .setPayloadSeed(typeData)
                    .setPayloadFlag(typeData.length)
                    .setSecretKey(getSecretKey5())
                    .setSecurityFlag(5)
                    .setKeyProvider(new CompletionCallback() {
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
        }

        request.setLevel(XRequest.Level.BLOCK);
        sendRequest(request);
        lastActiveTime = System.currentTimeMillis();
    }

    @Override
    public void close() {
    }

    /**
     * Maps a security flag 1 to 5 onto the matching key method; any other value gives null.
     */
    @Override
    public byte[] getSecretKey(int type) {
        if (type == 1) {
            return getSecretKey1();
        } else if (type == 2) {
            return getSecretKey2();
        } else if (type == 3) {
            return getSecretKey3();
        } else if (type == 4) {
            return getSecretKey4();
        } else if (type == 5) {
            return getSecretKey5();
        }
        return null;
    }

    /**
     * Decodes the server-issued auth key from hex; an empty array when none is stored, such as
     * after the server lookup failed.
     */
    public byte[] getSecretKey1() {
        L.i(TAG, "getSecretKey1() called");
        logInfo("[secretKey]getSecretKey1");
        if (!TextUtils.isEmpty(pairBean.serverAuthKey)) {
            return ByteUtils3.hexToBytes(pairBean.serverAuthKey);
        }
        return new byte[0];
    }

    /**
     * Needs both srand and authKey from the device info reply. The base is the server key when
     * newAuthKey is set, or else md5OrRandom of the device authKey bytes. That base is
     * concatenated with srand and passed through md5OrRandom again.
     */
    public byte[] getSecretKey2() {
        L.i(TAG, "getSecretKey2() called");
        logInfo("[secretKey]getSecretKey2");
        if (pairBean.srand != null && pairBean.authKey != null) {
            byte[] authKey;
            if (pairBean.newAuthKey) {
                authKey = getSecretKey1();
            } else {
                authKey = PacketCodec.md5OrRandom(pairBean.authKey.getBytes());
            }
            byte[] concatBytes = ByteUtils2.concatBytes(authKey, pairBean.srand);
            return PacketCodec.md5OrRandom(concatBytes);
        }
        return new byte[0];
    }

    /**
     * Always returns an empty array.
     */
    public byte[] getSecretKey3() {
        logInfo("[secretKey]getSecretKey3");
        return new byte[0];
    }

    /**
     * Derived from loginKey alone, so it works before any device info reply; it is used for the
     * initial auth in the configured case.
     */
    public byte[] getSecretKey4() {
        L.i(TAG, "getSecretKey4() called");
        logInfo("[secretKey]getSecretKey4");
        if (!TextUtils.isEmpty(pairBean.loginKey)) {
            return PacketCodec.md5OrRandom(ByteUtils3.toUtf8Bytes(pairBean.loginKey));
        }
        return new byte[0];
    }

    /**
     * loginKey bytes followed by srand, passed through md5OrRandom. Almost every request in this
     * class uses it, and it is empty until srand arrives.
     */
    public byte[] getSecretKey5() {
        L.i(TAG, "getSecretKey5() called");
        logInfo("[secretKey]getSecretKey5");
        if (!TextUtils.isEmpty(pairBean.loginKey) && pairBean.srand != null) {
            byte[] loginKey = ByteUtils3.toUtf8Bytes(pairBean.loginKey);
            byte[] concatBytes = ByteUtils2.concatBytes(loginKey, pairBean.srand);
            return PacketCodec.md5OrRandom(concatBytes);
        }
        return new byte[0];
    }

    /**
     * Sends datapoints as code 2. It is refused while OTA is in progress. The callback is invoked
     * on every path without a null check, so callers must pass one.
     */
    @Override
    public void sendCommand(final String dps, final String type, final IResultCallback iControlCallback) {
        L.i(TAG, "sendDps() called with: devId = [" + dps + "], dps = [" + type + "], iControlCallback = [" + iControlCallback + "]");
        logInfo("[publish] dps = " + type);
        if (isOtaInProgress()) {
            iControlCallback.onError("error", "now is upgrade ota");
            L.e(TAG, "now is upgrade ota");
            logInfo("[send][error]now is upgrade ota");
            return;
        }
        // Type 2 is passed to the encoder; the request is refused when any of the three lists is
        // null or there are no datapoint ids.
        DpPackageEncoder.DpEncodeResult parseResult = DpPackageEncoder.encodeDpsWithType(2, dps, type);

        if (parseResult.dpIds == null || parseResult.dpTypes == null || parseResult.dpValues == null || parseResult.dpIds.size() == 0) {
            L.e(TAG, "sendDps dpIdList is empty");
            logInfo("[publish]no dps or dps is invalid");
            iControlCallback.onError("error", "no dps or dps is invalid");
            return;
        }
        byte[] data = PacketCodec.buildPackets(parseResult.dpIds, parseResult.dpTypes, parseResult.dpValues);
        sendRequest(new X2Request.X2RequestBuilder()
                .setAckSn(0)
                .setCode(2)
                .setPayloadSeed(data)
                .setPayloadFlag(data.length)
                .setSecretKey(getSecretKey5())
                .setSecurityFlag(5)
                .setKeyProvider(new CompletionCallback() {
                    // The key provider's outcome is what reaches the caller; the device's code 2
                    // reply is only logged.
                    @Override
                    public void onError(Exception e) {
                        L.e(TAG, "onError: " + e.getMessage());
                        logInfo("[publish] error " + e.getMessage());
                        iControlCallback.onError("error", e.getMessage());
                    }

                    @Override
                    public void onSuccess() {
                        L.d(TAG, "onCommandSuccess() called");
                        logInfo("[publish] onCommandSuccess ");
                        iControlCallback.onSuccess();

                    }
                })
                .build());
        lastActiveTime = System.currentTimeMillis();
    }

    /**
     * Sends code 5 with an empty payload; the device's reply is handled in dealWithResponse, which
     * posts 112 and updates device state.
     */
    @Override
    public void unbind(IResultCallback iResultCallback) {
        sendRequest(new X2Request.X2RequestBuilder()
                .setAckSn(0)
                .setCode(5)
                .setPayloadSeed(new byte[0])
                .setPayloadFlag(0)
                .setSecretKey(getSecretKey5())
                .setSecurityFlag(5)
                .setKeyProvider(new ControllerV2Callback(this, iResultCallback))
                .build());

    }

    /**
     * Sends code 6 with an empty payload; the reply goes through the same 112 and
     * updateDeviceState path as unbind.
     */
    @Override
    public void resetFactory(IResultCallback iControlCallback) {
        L.i(TAG, "resetFactory() called with: iControlCallback = [" + iControlCallback + "]");
        sendRequest(new X2Request.X2RequestBuilder()
                .setAckSn(0)
                .setCode(6)
                .setPayloadSeed(new byte[0])
                .setPayloadFlag(0)
                .setSecretKey(getSecretKey5())
                .setSecurityFlag(5)
                .setKeyProvider(new ControllerV2AltCallback(this, iControlCallback))
                .build());

    }

    /**
     * Only channels 0 and 1 are accepted. Any other value fails the listener at once, and the base
     * startUpgrade is not called.
     */
    @Override
    public void startUpgrade(String filePath, int channel, String protocolVersion, OnBleUpgradeListener upgradeListener) {
        if (channel != 0 && channel != 1) {
            upgradeListener.onFail("error", "type not support");
            return;
        }
        // A new model is made only when no OTA is running, so a repeated call during an upgrade
        // keeps the current file and position.
        if (!isOtaInProgress()) {
            upgradeModel = new BleUpgradeV3DataModel(handler, channel, protocolVersion, filePath);
        }
        // For channel 1 the given protocolVersion is stored as pairBean.mv.
        if (channel == 1) {
            pairBean.mv = protocolVersion;
        }
        super.startUpgrade(channel, protocolVersion, upgradeListener);
    }

    @Override
    public void addDataChannelListener(DataChannelListener listener) {
        listener.onFail(-1, "not support");
    }

    /**
     * Sends bytes as code 35. Null or empty data is refused. The callback may be null here, and
     * each use of it is guarded.
     */
    @Override
    public void sendRawData(byte[] data, final IResultCallback callback) {
        if (data == null || data.length == 0) {
            if (callback != null) {
                callback.onError("error", "data is empty");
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
                        L.e(TAG, "onError: " + e.getMessage());
                        if (callback != null) {
                            callback.onError("error", e.getMessage());
                        }
                    }

                    @Override
                    public void onSuccess() {
                        L.d(TAG, "onCommandSuccess() called");
                        if (callback != null) {
                            callback.onSuccess();
                        }
                    }
                })
                .build());
    }

    /**
     * Acknowledges a device report by echoing its sn as ackSn with the same code; the one-byte
     * payload is 0 for success and 1 for failure.
     */
    private void sendResultAck(int code, int ackSn, boolean result) {
        sendRequest(new X2Request.X2RequestBuilder()
                .setAckSn(ackSn)
                .setCode(code)
                .setPayloadSeed(result ? new byte[]{0} : new byte[]{1})
                .setPayloadFlag(1)
                .setSecretKey(getSecretKey5())
                .setSecurityFlag(5)
                .setKeyProvider(new CompletionCallback() {
                    @Override
                    public void onError(Exception e) {
                    }

                    @Override
                    public void onSuccess() {
                    }
                })
                .build());
    }

    /**
     * Four-byte ack: status index, status count, the low byte of seq, and a result byte that is 0
     * for success and 1 for failure.
     */
    private void sendStatusReport(int code, int ackSn, boolean result, byte statusIndex, byte statusNum, int seq) {
        byte[] content = new byte[4];
        content[0] = statusIndex;
        content[1] = statusNum;
        // The cast keeps only the low 8 bits, e.g. seq 260 is sent as 4.
        content[2] = ((byte) seq);
        content[3] = result ? ((byte) 0) : ((byte) 1);
        sendRequest(new X2Request.X2RequestBuilder()
                .setAckSn(ackSn)
                .setCode(code)
                .setPayloadSeed(content)
                .setPayloadFlag(4)
                .setSecretKey(getSecretKey5())
                .setSecurityFlag(5)
                .setKeyProvider(new CompletionCallback() {
                    @Override
                    public void onError(Exception e) {
                        L.e(TAG, "onError: " + e.getMessage());
                    }

                    @Override
                    public void onSuccess() {
                        L.d(TAG, "onCommandSuccess() called");
                    }
                })
                .build());

    }

    /**
     * Fetches server time and replies in the format matching the request code. On failure it only
     * logs, so the device gets no reply.
     */
    private void requestTime(final int syncSn, final int request) {
        deviceBusiness.getServerTime(new Business.ResultListener<Long>() {
            @Override
            public void onFailure(BusinessResponse businessResponse, Long aLong, String s) {
                L.e(TAG, "getTime onFailure code = " + businessResponse.getErrorCode() + ", msg = " + businessResponse.getErrorMsg());
                logInfo("getTime onFailure code = " + businessResponse.getErrorCode() + ", msg = " + businessResponse.getErrorMsg());
            }

            @Override
            public void onSuccess(BusinessResponse businessResponse, Long aLong, String s) {
                L.d(TAG, "onSuccess() called with: businessResponse = [" + businessResponse + "], aLong = [" + aLong + "], s = [" + s + "]");
                logInfo("update Time = " + aLong);
                if (request == 32785) {
                    // The server value is multiplied by 1000 before sending, so it is treated as
                    // seconds and sent as milliseconds.
                    sendTime1(aLong * 1000, syncSn);
                } else if (request == 32786) {
                    sendTime2((aLong * 1000), syncSn);
                }

            }
        });
    }

    /**
     * Sends the millisecond timestamp as decimal UTF-8 text, padded to 13 digits, followed by the
     * time zone offset in hours as a short.
     */
    private void sendTime1(long timestamp, int syncSn) {
        String timeString = String.valueOf(timestamp);
        StringBuilder timeStringBuilder = new StringBuilder(timeString);
        // Adds leading zeros until the text has 13 characters, e.g. a 12-digit value gets one
        // zero; 13 or more digits are left as they are.
        for (int i = timeString.length(); i < 13; i++) {
            timeStringBuilder.insert(0, "0");//时间戳不足13位补0
        }
        byte[] timeBytes = ByteUtils.encodeUtf8(timeStringBuilder.toString());
        byte[] zoneBytes = ByteUtils3.toShortBytes(TimeZoneUtils.getTimeZoneOffsetHours());
        logInfo("update Time = " + timeStringBuilder.toString() + ",zone=  " + TimeZoneUtils.getTimeZoneOffsetHours());
        byte[] content = ByteUtils2.concatBytes(timeBytes, zoneBytes);
        sendRequest(new X2Request.X2RequestBuilder()
                .setAckSn(syncSn)
                .setCode(32785)
                .setPayloadSeed(content)
                .setPayloadFlag(content.length)
                .setSecretKey(getSecretKey5())
                .setSecurityFlag(5)
                .setKeyProvider(new CompletionCallback() {
                    @Override
                    public void onError(Exception e) {
                    }

                    @Override
                    public void onSuccess() {
                    }
                })
                .build());
    }

    /**
     * Sends the time as seven single bytes (year, month, day, hour, minute, second, weekday)
     * followed by the zone offset in hours as a short.
     */
    private void sendTime2(long timestamp, int syncSn) {
        Calendar timeCalendar = Calendar.getInstance();
        timeCalendar.setTimeInMillis(timestamp);
        int zone = TimeZone.getDefault().getOffset(timestamp);
        // The calendar shows default-zone fields, so subtracting that zone's offset makes the
        // fields show UTC. For example, with an offset of +8 hours, 18:00 local becomes 10:00.
        timeCalendar.add(Calendar.MILLISECOND, -zone);
        // Year is sent as an offset from 2000, so year 2000+N goes out as N; month is changed from
        // 0-based to 1-based.
        int year = timeCalendar.get(Calendar.YEAR) - 2000;
        int mouth = timeCalendar.get(Calendar.MONTH) + 1;
        int day = timeCalendar.get(Calendar.DAY_OF_MONTH);
        int hour = timeCalendar.get(Calendar.HOUR_OF_DAY);
        int minute = timeCalendar.get(Calendar.MINUTE);
        int second = timeCalendar.get(Calendar.SECOND);
        // DAY_OF_WEEK runs from Sunday=1 to Saturday=7, so this gives 0 for Sunday through 6 for
        // Saturday.
        int week = timeCalendar.get(Calendar.DAY_OF_WEEK) - 1;
        logInfo("update2 Time " + " year = " + year + ",month = " + mouth + ",day = " + day + ",hour = " + hour
                + ",min = " + minute + ",sec = " + second + ",week= " + week + ", zone = " + TimeZoneUtils.getTimeZoneOffsetHours());
        byte[] timeBytes = {(byte) year, (byte) mouth, (byte) day, (byte) hour, (byte) minute, (byte) second, (byte) week};
        byte[] zoneBytes = ByteUtils3.toShortBytes(TimeZoneUtils.getTimeZoneOffsetHours());
        byte[] content = ByteUtils2.concatBytes(timeBytes, zoneBytes);
        sendRequest(new X2Request.X2RequestBuilder()
                .setAckSn(syncSn)
                .setCode(32786)
                .setPayloadSeed(content)
                .setPayloadFlag(content.length)
                .setSecretKey(getSecretKey5())
                .setSecurityFlag(5)
                .setKeyProvider(new CompletionCallback() {
                    @Override
                    public void onError(Exception e) {
                    }

                    @Override
                    public void onSuccess() {
                    }
                })
                .build());
    }
}
