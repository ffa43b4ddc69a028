/*
 * Speaks the encrypted command protocol of one BLE device: each notification is parsed into a Ret,
 * and handleResponse switches on its code to move the running exchange on. Every command sent is
 * an X2Request with a code, a payload, a security flag and the key that flag selects. Keys come
 * from deviceConfig, and keys 2 and 5 stay empty arrays at least until the code 0 reply to
 * fetchDeviceInfo stores srand. That reply may lead into a certificate exchange (codes 21 to 23);
 * besides it the code drives pairing, DP traffic, OTA (codes 12 to 16), a big-data channel (codes
 * 7 to 10) with batched upload, activation and Wi-Fi setup.
 */
package com.tuya.sdk.bluetooth;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.tuya.sdk.ble.core.bean.DataParseBean;
import com.tuya.sdk.ble.core.bean.WiFiDevInfo;
import com.tuya.sdk.ble.core.connect.bean.SecurityRandomEncrypt;
import com.tuya.sdk.ble.core.connect.bean.SecurityServerCert;
import com.tuya.sdk.ble.core.packet.bean.BigDataClearRep;
import com.tuya.sdk.ble.core.packet.bean.BigDataSummaryRep;
import com.tuya.sdk.ble.core.packet.bean.BulkDataRep;
import com.tuya.sdk.ble.core.packet.bean.BulkDataSummaryRep;
import com.tuya.sdk.ble.core.packet.bean.DeviceInfoRep;
import com.tuya.sdk.ble.core.packet.bean.DeviceNetStatusRep;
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
import com.tuya.sdk.ble.core.packet.bean.SecurityAuth1Rep;
import com.tuya.sdk.ble.core.packet.bean.SecurityAuth2Rep;
import com.tuya.sdk.ble.core.packet.bean.SecurityAuth3Rep;
import com.tuya.sdk.ble.core.packet.bean.SendDevActivateInfoRep;
import com.tuya.sdk.ble.core.packet.bean.SendWiFiInfoRep;
import com.tuya.sdk.ble.core.packet.bean.SimpleRep;
import com.tuya.sdk.ble.core.packet.bean.Time1ReqRep;
import com.tuya.sdk.ble.core.packet.bean.Time2ReqRep;
import com.tuya.sdk.ble.core.packet.bean.TimeDpsReportRep;
import com.tuya.sdk.ble.core.packet.bean.UnbindRep;
import com.tuya.sdk.ble.core.packet.bean.WiFiConfigResultRep;
import com.tuya.sdk.ble.core.packet.bean.WiFiDevInfoRep;
import com.tuya.sdk.ble.service.request.XRequest;
import com.tuya.sdk.blelib.utils.StringUtils;
import com.tuya.smart.android.ble.api.DataChannelListener;
import com.tuya.smart.android.common.utils.L;
import com.tuya.smart.android.network.Business;
import com.tuya.smart.android.network.http.BusinessResponse;
import com.tuya.smart.sdk.api.IResultCallback;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Holds the per-connection state of this protocol. The handler, deviceConfig, signalLevel,
 * otaInfo, the callbacks and the timeout constants used below are not declared here and come from
 * AbsProtocolDelegate or BleProtocol. One instance serves one DeviceContext, whose devId seeds the
 * big-data cache.
 */
public class P4SecurityProtocolDelegate extends AbsProtocolDelegate implements BleProtocol {

    public static final String TAG = "tyble_P4SecurityProtocolDelegate";

    /**
     * Passed to the connection config as its package size in createConnectParams; nothing else in
     * this class reads it.
     */
    public static final int PACKAGE_SIZE          = 246;
    /**
     * Block length the beacon key is zero-padded to in pairDevice2: a 10-byte key gets 6 zero
     * bytes, while a key of 16 bytes or more gets none.
     */
    public static final int BLOCK_SIZE            = 16;

    /**
     * Server side of the handshake and of the upload: it fetches the server certificate, encrypts
     * the device random, validates the device certificate and the device's signed reply, and
     * receives batched DP uploads.
     */
    public BleDeviceBusiness serverApi;

    /**
     * Built with a reference to this delegate; onDataReceived drops any input for which it returns
     * null, so partial or unusable frames cause no dispatch.
     */
    public ProtocolDataReceiver parser;
    /**
     * Kept from the latest code 0 reply so that step 4 of the certificate exchange can report it
     * once the server agrees; it is set to null right after that report.
     */
    public DeviceInfoRep      deviceInfo;
    /**
     * Recreated by every onOtaStart; the OTA cases of handleResponse and all sendOta methods read
     * it, so they expect an OTA to have been started first.
     */
    public OtaV2DataModel     otaSender;
    /**
     * Counts outgoing DP commands: sendDps adds one before building each packet, and a successful
     * pair sets it back to 0, so the first DP sent after pairing carries 1.
     */
    public int                dpSequence     = 0;
    /**
     * Random returned by the server in step 3; step 4 hands it back to the server next to the
     * device's signed reply and then clears it.
     */
    public String             authRandom;
    /**
     * The activation payload being sent in chunks; sendDeviceActivatedInfo replaces it, and every
     * code 27 request, first or follow-up, reads its next part from it.
     */
    public ActivateInfo       activateInfo;
    /**
     * Keeps big-data state across replies: the summaries, received bulks, the stored total CRC32,
     * which CRCs were already uploaded and the slices still to upload.
     */
    public ChannelDataCache   bigDataHelper;
    /**
     * Atomic so that compareAndSet in openDataChannel lets exactly one caller start a transfer
     * even when two calls race.
     */
    public AtomicBoolean      channelBusy    = new AtomicBoolean(false);
    /**
     * Latched by fetchDeviceInfo and read by the code 0 branch and by all three certificate send
     * steps; a later fetchDeviceInfo call can switch the mode.
     */
    public boolean            isV4Auth = false;

    /**
     * Creates the helpers once per device; the cache gets context.devId here, and openDataChannel
     * later overwrites it with the id passed in.
     */
    public P4SecurityProtocolDelegate(DeviceContext context) {
        super(context);
        serverApi = new BleDeviceBusiness();
        parser = new ProtocolDataReceiver(this);
        bigDataHelper = new ChannelDataCache();
        bigDataHelper.setDevId(context.devId);
    }

    /**
     * The service and characteristic arguments are ignored: every notification goes to the same
     * parser, so routing depends only on the code inside the parsed frame.
     */
    @Override
    public void onDataReceived(UUID service, UUID characteristic, byte[] value) {
        Ret ret = parser.parseDataReceived(value);
        if (ret != null) {
            handleRet(ret);
        }
    }

    /**
     * Called from onDataReceived for each complete frame; being public, it also lets a Ret built
     * elsewhere go through the same dispatch.
     */
    public void handleRet(Ret ret) {
        if (!ret.reps.success()) {
            L.e(TAG, "onReceiveData: not success  = " + ret.reps  );
            // A failed parse is swapped for a blank Reps, so every typed instanceof branch below
            // is skipped while the code still reaches handleResponse; cases 32774, 32775 and 30
            // rely on this to ACK the failure with a nonzero reason.
            ret.reps = new Reps();
        }

        handleResponse(ret);
    }

    /**
     * Most cases check the reps type with instanceof and do nothing when it differs, and a code
     * with no case is dropped, so an unexpected reply changes no state here.
     */
    private void handleResponse(Ret ret) {
        L.i(TAG, "dealWithResponse: ret" + ret);
        switch (ret.code) {
            case 0:
                if (ret.reps instanceof DeviceInfoRep) {
                    DeviceInfoRep info = (DeviceInfoRep) ret.reps;
                    // These fields go into deviceConfig before any branch because getSecretKey2
                    // and getSecretKey5 read them; every later request encrypted with key 2 or 5
                    // depends on this copy.
                    this.deviceConfig.newAuthKey = info.newAuthKey;
                    this.deviceConfig.srand = info.srand;
                    this.deviceConfig.authKey = info.authKey;

                    this.deviceInfo = info;

                    // Legacy path: when the device asks for V4 auth, the server certificate is
                    // fetched first and the device info success is held back until step 4 passes.
                    if (!isV4Auth) {
                        if (info.v4NeedAuth) {
                            // Message 100 is the auth-step timeout armed by each send step; it is
                            // cleared before the next server round trip starts.
                            handler.removeMessages(WHAT_FETCH_DEVICE_INFO_TIMEOUT);
                            requestServerCert();
                        } else {
                            onFetchDeviceInfoSuccess(info);
                        }
                    } else {
                        // V4 path: the server certificate is not fetched; sendServerCert(true,
                        // null) sends only the one-byte "no certificate" marker, encrypted with
                        // key 5.
                        if (info.v4NeedAuth && info.v4NeedServerAuth) {
                            sendServerCert(true,  null);
                        } else {
                            onFetchDeviceInfoSuccess(info);
                        }
                    }
                }
                break;
            case 21: // certificate auth step 1
                if (ret.reps instanceof SecurityAuth1Rep) {
                    SecurityAuth1Rep repSafety = (SecurityAuth1Rep) ret.reps;
                    // State 0 means the device accepted the step; the step's timeout is cleared
                    // before the server round trip, and sendStep2Data arms a new one when the
                    // server answers.
                    if (repSafety.state == 0) {
                        handler.removeMessages(WHAT_FETCH_DEVICE_INFO_TIMEOUT);
                        // The server encrypts the device's random, and its reply is sent to the
                        // device as code 22 by sendStep2Data.
                        encryptRandomByServerCert(repSafety.deviceRandom);
                    } else {
                        onFetchDeviceInfoError(205207, "AUTH_STEP1_DEVICE_ERROR");
                    }
                }
                break;
            case 22: // certificate auth step 2
                if (ret.reps instanceof SecurityAuth2Rep) {
                    SecurityAuth2Rep repSafety = (SecurityAuth2Rep) ret.reps;
                    if (repSafety.state == 0) {
                        handler.removeMessages(WHAT_FETCH_DEVICE_INFO_TIMEOUT);
                        // The server checks the device certificate and answers with a random that
                        // is stored in authRandom and sent on as code 23.
                        validateDeviceCertByServer(repSafety.deviceCert);
                    } else {
                        onFetchDeviceInfoError(205209, "AUTH_STEP2_DEVICE_ERROR");
                    }
                }
                break;
            case 23: // certificate auth step 3
                if (ret.reps instanceof SecurityAuth3Rep) {
                    SecurityAuth3Rep repSafety = (SecurityAuth3Rep) ret.reps;
                    if (repSafety.state == 0) {
                        handler.removeMessages(WHAT_FETCH_DEVICE_INFO_TIMEOUT);
                        // The device's signature over the server random is checked by the server
                        // together with authRandom; only a true result reports the held
                        // deviceInfo.
                        authServerCertEncryptData(repSafety.serverRandomSign);
                    } else {
                        onFetchDeviceInfoError(205211, "AUTH_STEP3_DEVICE_ERROR");
                    }
                }
                break;
            case 1: // pair
                if (ret.reps instanceof PairRep) {
                    PairRep repPair = (PairRep) ret.reps;
                    // Built fresh for each reply; result.success simply mirrors the device's
                    // bindStatus.
                    PairResult result = new PairResult();
                    result.success = repPair.bindStatus;
                    // reset dpSequence when pair success
                    if(result.success){
                        dpSequence = 0;
                    }
                    // Called for failed binds too, with success false, so whoever receives the
                    // result has to read the flag.
                    onPairDeviceSuccess(result);
                }
                break;
            case 12: // OTA start
                if (ret.reps instanceof OTAStartRep) {
                    // Only OTA protocol version 3 is handled; any other version, or allowUpdate
                    // false, ends the upgrade with an error.
                    if (((OTAStartRep) ret.reps).allowUpdate && ((OTAStartRep) ret.reps).otaVersion == 3) {
                        // The device's maxLimit sets the data chunk size before the file header
                        // goes out, so every later chunk built by otaSender uses it.
                        otaSender.setPacketSize(((OTAStartRep) ret.reps).maxLimit);
                        sendOtaFile();
                    } else { //device not supported
                        onOtaError2(205214, "FUN_SENDER_OTA_START");
                    }
                }
                break;
            case 13: // OTA file
                if (ret.reps instanceof OTAFileRep) {
                    if (((OTAFileRep) ret.reps).state == 0) {
                        // The device accepted the file header; the offset to resume from is worked
                        // out from its reply and sent back as code 14.
                        sendOtaOffset(otaSender.getResumeOffset((OTAFileRep) ret.reps));
                    } else {
                        onOtaError2(205214, "FUN_SENDER_OTA_FILE");
                    }
                }
                break;
            case 14: // OTA offset
                if (ret.reps instanceof OTAOffsetRep) {
                    OTAOffsetRep repOTAOffset = (OTAOffsetRep) ret.reps;
                    // The device's confirmed offset replaces the local one, so data resumes from
                    // the point the device asks for.
                    otaSender.setOffsetIndex2(repOTAOffset.offset);
                    sendOtaData();
                }
                break;
            case 15: // OTA upgrade data
                if (ret.reps instanceof OTASendRep) {
                    if (((OTASendRep) ret.reps).state == 0) {
                        // Each accepted chunk sends the next one; once buildDataPackage returns
                        // null, sendOtaData sends the code 16 result request instead, and the
                        // device's answer lands in case 16.
                        sendOtaData();
                    } else {
                        onOtaError2(205214, "FUN_SENDER_OTA_UPGRADE");
                    }
                }
                break;
            case 16: // OTA result
                if (ret.reps instanceof OTAResultRep) {
                    if (((OTAResultRep) ret.reps).state == 0) {
                        onOtaSuccess(otaInfo.type);
                    } else {
                        onOtaError2(205214, "TY_LOG_MSG_RESULT_FAIL");
                    }
                }
                break;
            case 5: // unbind
                // Unbind, DP-send and reset replies are only logged; the callbacks of
                // unbindDevice, sendDps and resetDevice are driven by the completion callback of
                // their requests, not by these replies.
                if (ret.reps instanceof UnbindRep) {
                     boolean unbindRet = ((UnbindRep) ret.reps).status;
                    L.i(TAG, "dealWithResponse:FUN_SENDER_UNBIND, unbindRet = " + unbindRet);
                }
                break;
            case 39: // send dps
                if (ret.reps instanceof DpsSendRep) {
                     boolean sendDpRet = ((DpsSendRep) ret.reps).status;
                    L.i(TAG, "dealWithResponse:FUN_SENDER_DPS2, sendDpsRet = " + sendDpRet);
                }
                break;
            case 6: // device reset
                if (ret.reps instanceof ResetRep) {
                    boolean resetRet = ((ResetRep) ret.reps).status;
                    L.i(TAG, "dealWithResponse:FUN_SENDER_DEVICE_RESET, resetRet = " + resetRet);
                }
                break;
            case 32774: // dp report
                // Parse failures still get an ACK with reason 1 and zeroed fields so the device
                // does not wait for one.
                if (!ret.reps.success()) {
                    L.d(TAG, "dealWithResponse:FUN_RECEIVE_DP2 parse error " + ret);
                    sendDpReport(ret.code, ret.sn, 0, 0,0,0, false);
                } else {
                    if (ret.reps instanceof DpsReportRep) {
                        DpsReportRep dpsReport = (DpsReportRep) ret.reps;
                        // ACK echoes the device's version, DP sequence, type and flag; reason byte
                        // 0 means accepted.
                        if (dpsReport.needAck) {
                            sendDpReport(ret.code, ret.sn, dpsReport.version, dpsReport.sn, dpsReport.b_type,dpsReport.flag, true);
                        }
                        // Plain reports carry no timestamp, so 0 goes into the time argument that
                        // case 32775 fills with dpTime.
                        dispatchDpResponse(dpsReport.type, dpsReport.flag, 0, dpsReport.bleDpResponseBean);
                    }
                }
                break;
            case 32775: // dp report with time
                if (!ret.reps.success()) {
                    L.d(TAG, "dealWithResponse:FUN_RECEIVE_TIME_DP2 parse error " + ret);
                    sendDpReport(ret.code, ret.sn, 0, 0,0,0, false);
                } else {
                    if (ret.reps instanceof TimeDpsReportRep) {
                        TimeDpsReportRep dpsReport = (TimeDpsReportRep) ret.reps;
                        if (dpsReport.needAck) {
                            sendDpReport(ret.code, ret.sn, dpsReport.version, dpsReport.sn, dpsReport.b_type,dpsReport.flag, true);
                        }
                        dispatchDpResponse(dpsReport.type, dpsReport.flag, dpsReport.dpTime, dpsReport.bleDpResponseBean);
                    }
                }
                break;
            case 32785: // device asks for time (format 1)
                if (ret.reps instanceof Time1ReqRep) {
                    if (deviceCallback != null) {
                        // The device's request is handed to deviceCallback as a holder built with
                        // its sn; send() answers a type 0 holder that carries a Long payload with
                        // sendTime1Response, acking with the holder's code.
                        MeshResultHolder event = new MeshResultHolder(ret.sn, 0);
                        deviceCallback.onResult(event);
                    }
                }
                break;
            case 32786: // device asks for time (format 2)
                if (ret.reps instanceof Time2ReqRep) {
                    if (deviceCallback != null) {
                        // Same round trip as the case above, but type 1 makes send() answer with
                        // the calendar-field format built by sendTime2Response.
                        MeshResultHolder event = new MeshResultHolder(ret.sn, 1);
                        deviceCallback.onResult(event);
                    }
                }
                break;
            //bigData
            case 7:
                // Each big-data reply (codes 7, 8, 9) re-arms the 10-second timeout message 103 so
                // that it only fires when the device goes quiet.
                restartBigDataTimer();
                // The summary is stored before the CRC checks so that later bulk replies and the
                // clear reply can read its bulkNum, type and totalPkgCRC32.
                if (ret.reps instanceof BigDataSummaryRep) {
                    bigDataHelper.setBigDataSummary((BigDataSummaryRep) ret.reps);

                    // A different total CRC32 means a new data set: the CRC is stored and transfer
                    // starts again at bulk 0.
                    if (!bigDataHelper.isBigDataCrc32Match(((BigDataSummaryRep) ret.reps).totalPkgCRC32)) {
                        L.d(TAG, "not support break point reTrans");
                        bigDataHelper.saveBigDataCrc32(((BigDataSummaryRep) ret.reps).totalPkgCRC32);
                        sendBulkSummary(((BigDataSummaryRep) ret.reps).type, 0);
                    } else {
                        // Same CRC as before: resume after the last bulk already cached instead of
                        // fetching everything again.
                        int nextBulkIndex = bigDataHelper.getRetransBulkIndex() + 1;
                        // Example: bulkNum 5 and last cached bulk 2 give nextBulkIndex 3, and 5 >
                        // 3 asks for bulk 3; with bulk 4 cached the next index is 5, so nothing is
                        // requested and the upload mark for this CRC is checked.
                        if (((BigDataSummaryRep) ret.reps).bulkNum > nextBulkIndex) {
                            sendBulkSummary(((BigDataSummaryRep) ret.reps).type, nextBulkIndex);
                        } else if (bigDataHelper.isPacketReceived(((BigDataSummaryRep) ret.reps).totalPkgCRC32)) {
                            sendBigDataClear(((BigDataSummaryRep) ret.reps).type);
                            onDataChannelSuccess("");
                        } else {
                            // All bulks are cached but not yet uploaded, so the cached bytes are
                            // CRC-checked and uploaded without asking the device for them again.
                            checkAndUploadBigData(((BigDataSummaryRep) ret.reps).type);
                        }
                    }
                } else {
                    // Any other body under code 7, including a failed parse that handleRet turned
                    // into a blank Reps, ends the channel with an error.
                    onDataChannelError(205101,
                            "BIG_DATA_SUMMARY_ERROR");
                }
                break;
            case 8:
                restartBigDataTimer();
                if (ret.reps instanceof BulkDataSummaryRep && ret.reps.success()) {
                    // Only stores the bulk summary and sends nothing; the bulkIndex saved here
                    // later decides in case 9 which bulk to ask for next.
                    bigDataHelper.setBulkDataSummary((BulkDataSummaryRep) ret.reps);
                } else {
                    onDataChannelError(205102,
                            "BULK_SUMMARY_ERROR");
                }
                break;
            case 9:
                restartBigDataTimer();
                // A failed parse fails both the instanceof and the success check and ends the
                // channel, unlike a failed DP report, which is still ACKed.
                if (ret.reps instanceof BulkDataRep && ret.reps.success()) {
                    // appendBulkPacket returns null when nothing is to be done, true when the bulk
                    // is complete, and false when packets are missing, in which case the same bulk
                    // is asked for again while the channel is still busy.
                    Boolean oneBulkDone = bigDataHelper.appendBulkPacket(((BulkDataRep) ret.reps).bulkIndex,
                            ((BulkDataRep) ret.reps).pkgIndex,
                            ((BulkDataRep) ret.reps).pkgValue);
                    if (oneBulkDone != null) {
                        if (oneBulkDone) {
                            if (bigDataHelper.getBigDataSummary() != null) {
                                int maxBulk = bigDataHelper.getBigDataSummary().bulkNum;
                                if (bigDataHelper.getBulkDataSummary() != null) {

                                    short bulkIndex = bigDataHelper.getBulkDataSummary().bulkIndex;
                                    // bulkIndex is 0-based; with bulkNum 3, bulks 0 and 1 lead to
                                    // a request for the next one and bulk 2 ends the transfer.
                                    if (maxBulk - 1 > bulkIndex) {
                                        sendBulkSummary(bigDataHelper.getBigDataSummary().type, bulkIndex + 1);
                                    } else {
                                        if (bigDataHelper.getBigDataSummary() != null &&
                                                bigDataHelper.getBigDataSummary().needParseData) {
                                            // Reached after the last bulk; only a summary flagged
                                            // needParseData leads to the CRC check and upload, any
                                            // other ends the channel in error.
                                            checkAndUploadBigData(bigDataHelper.getBigDataSummary().type);
                                        } else {//不解析数据
                                            onDataChannelError(205106,
                                                    "NOT SUPPORT PASS THROUGH");
                                        }
                                    }
                                } else {
                                    onDataChannelError(205105,
                                            "BULK_DATA_SUMMARY_IS_NULL");
                                }

                            } else {
                                onDataChannelError(205104,
                                        "BIG_DATA_SUMMARY_IS_NULL");
                            }
                        } else {
                            // Re-request only while a transfer is running; after success or error
                            // channelBusy is false and stray packets are ignored.
                            if (channelBusy.get()) {
                                // The bulk index for the repeat request comes from the packet just
                                // received, not from the stored bulk summary.
                                sendBulkSummary(bigDataHelper.getBigDataSummary().type,
                                        ((BulkDataRep) ret.reps).bulkIndex);
                            }
                        }
                    }
                } else {
                    onDataChannelError(205103, "PKG_DATA_ERROR");
                }
                break;
            case 10:
                // A clear reply reports nothing to the listener, since the channel's success or
                // error was decided before sendBigDataClear went out; the cache is cleared under
                // the summary's total CRC32.
                if (ret.reps instanceof BigDataClearRep && ret.reps.success()) {
                    if (bigDataHelper.getBigDataSummary() != null) {
                        bigDataHelper.clearChannelCache(bigDataHelper.getBigDataSummary().totalPkgCRC32);
                    } else {
                        onDataChannelError(205104,
                                "BIG_DATA_SUMMARY_IS_NULL");
                    }
                }
                break;
            case 64: // zigbee activate info
                // The status boolean goes straight into the success callback even when it is
                // false; case 65 does the same for the old activate command.
                if (ret.reps instanceof SimpleRep) {
                     boolean sendStatus = ((SimpleRep)ret.reps).status;
                    L.d(TAG, "dealWithResponse:FUN_SENDER_ZIG_BEE_ACTIVATE_INFO, sendStatus = " + sendStatus);
                    onSendZigBeeActivateInfoSuccess(sendStatus);
                }
                break;
            case 65: // zigbee old activate
                if (ret.reps instanceof SimpleRep) {
                     boolean sendStatus = ((SimpleRep)ret.reps).status;
                    L.d(TAG, "dealWithResponse:FUN_SENDER_ZIG_BEE_OLD_ACTIVATE, sendStatus = " + sendStatus);
                    onSendZigBeeOldActivateSuccess(sendStatus);
                }
                break;
            case 33: // wifi info
                if (ret.reps instanceof SendWiFiInfoRep) {
                    boolean sendStatus = ((SendWiFiInfoRep) ret.reps).status;
                    L.d(TAG, "dealWithResponse:FUN_SENDER_WIFI_INFO, sendStatus = " + sendStatus);
                    // Code 33 answers sendActivateInfo, so its status goes to the activate-info
                    // callback although the body type is SendWiFiInfoRep; code 28 below answers
                    // sendWifiInfo.
                    onSendActivateInfoSuccess(sendStatus);
                }
                break;
            case 28: // wifi info 2
                if (ret.reps instanceof SendWiFiInfoRep) {
                    boolean sendStatus = ((SendWiFiInfoRep) ret.reps).status;
                    L.d(TAG, "dealWithResponse:FUN_SENDER_WIFI_INFO_2, sendStatus = " + sendStatus);
                    onSendWifiInfoSuccess(sendStatus);
                }
                break;
            case 27: // device activate info
                if (ret.reps instanceof SendDevActivateInfoRep) {
                    // Status values other than 0 to 3 get no handling in this branch.
                    int status = ((SendDevActivateInfoRep)ret.reps).status;
                    L.d(TAG, "dealWithResponse:FUN_SENDER_DEVICE_ACTIVATE_INFO, status = " + status);
                    // Status 1 means the device wants the next chunk of the split activate info;
                    // sendDeviceActivateInfo sends again from the same ActivateInfo, whose getData
                    // gives the next part.
                    if(status == 0){
                        //success
                        onSendDeviceActivatedInfoSuccess();
                    }else if(status == 1){
                        //send next data
                        sendDeviceActivateInfo();
                    }else if(status == 2){
                        //sub package device error
                        onSendDeviceActivatedInfoError(205226, "SEND_DEV_ACTIVATE_INFO_SUBCONTRACT_ERROR");
                    }else if(status == 3){
                        onSendDeviceActivatedInfoError(205227, "SEND_DEV_ACTIVATE_INFO_UNKNOWN_ERROR");
                    }
                }
                break;
            case 26: // wifi device info
                if (ret.reps instanceof WiFiDevInfoRep) {
                    L.d(TAG, "dealWithResponse:FUN_SENDER_WIFI_INFO, WiFiDevInfoRep:" + JSONObject.toJSONString(ret.reps));
                    // The whole WiFiDevInfoRep goes to the callback; fetchWifiDevInfo only sends
                    // the empty code 26 request that leads here.
                    onFetchWifiDevInfoSuccess(((WiFiDevInfoRep) ret.reps));
                }
                break;
            case 34: // wifi config result
                if (ret.reps instanceof WiFiConfigResultRep) {
                    int type = ((WiFiConfigResultRep) ret.reps).type;
                    if (bleEventListener != null) {
                        // The device's result type is passed on unchanged, and no ACK is sent back
                        // for code 34.
                        bleEventListener.onCode(type);
                    }
                }
                break;
            case 30: // net status
                // The parse result becomes the ACK status byte: 0 when parsed, 1 when not. The ACK
                // is sent in both cases.
                boolean ask = ret.reps.success();
                if (!ret.reps.success()) {
                    L.e(TAG, "dealWithResponse:FUN_RECEIVE_NET_STATUS parse error " + ret);
                } else {
                    if (ret.reps instanceof DeviceNetStatusRep) {
                        int status = ((DeviceNetStatusRep) ret.reps).status;
                        L.i(TAG, "handlerBusinessRet:FUN_RECEIVE_NET_STATUS =  status =  " + status);
                        if (deviceCallback != null) {
                            MeshResultHolder event = new MeshResultHolder(ret.sn, 2);
                            event.setPayload(status);
                            deviceCallback.onResult(event);
                        }
                    }
                }
                // Runs after deviceCallback.onResult, so the listener sees the status before the
                // device receives its ACK.
                sendNetStatusAck(ret.sn, ask);
                break;
        }
    }

    /**
     * Payload: 1 byte version, then dpSn as bytes, then type, flag and a reason byte (0 ok, 1
     * failed).
     */
    private void sendDpReport(int code, int ackSn, int version, int dpSn, int type,int flag, boolean success) {
        List<byte[]> components = new ArrayList<byte[]>();
        components.add(new byte[]{(byte) version});
        // Example: version 3, DP sequence 7, type 1, flag 0 and accepted give byte 3, then the
        // bytes of ByteCodec.intToBytes(7), then 1, 0 and 0.
        components.add(ByteCodec.intToBytes(dpSn));
        byte[] mess = new byte[3];
        mess[0] = (byte) type;
        mess[1] = (byte) flag;
        mess[2] = (byte) (success ? 0 : 1); //reason
        components.add(mess);

        byte[] payload = ByteUtil.concatAll(components);
        // ackSn ties the ACK to the frame sequence of the report being answered, and key 5
        // encrypts it like the rest of the post-handshake traffic.
        X2Request request = new X2Request.X2RequestBuilder()
                .setAckSn(ackSn)
                .setCode(code)
                .setPayloadSeed(payload)
                .setProtocolVersion(signalLevel)
                .setPayloadFlag(payload.length)
                .setSecretKey(getSecretKey5())
                .setSecurityFlag(5)
                .setKeyProvider(new TagErrorCallback(TAG))
                .build();
        sendRequest(request);
    }

    /**
     * Writes go to SERVICE_FD50 and CHAR_VENDOR_1, the same pair sendRequest fills in by default,
     * and replies are expected on the notify pair; this delegate is both data and status listener,
     * with a 40000 ms timeout.
     */
    @Override
    public ChannelUuidPair createConnectParams() {
        return new ChannelUuidPair.ChannelConfigBuilder()
                .setMac(mac)
                .setWriteChannel(new ChannelUuidPair.ChannelUuidPairEntry(BleUuids.SERVICE_FD50, BleUuids.CHAR_VENDOR_1))
                .setNotifyChannel(new ChannelUuidPair.ChannelUuidPairEntry(BleUuids.SERVICE_FD50_ALT, BleUuids.CHAR_VENDOR_2))
                .setDataListener(this)
                .setTimeout(40000L)
                .setRetries(connectConfig.retries)
                .setPackageSize(PACKAGE_SIZE)
                .setStatusListener(this)
                .build();
    }

    /**
     * Maps a security flag to its key; flag 3 or any unknown flag returns null rather than an
     * empty array.
     */
    @Override
    public byte[] getSecretKey(int flag) {
        byte[] secretKey = null;
        switch (flag) {
            case 1:
                secretKey = getSecretKey1();
                break;
            case 2:
                secretKey = getSecretKey2();
                break;
            case 4:
                secretKey = getSecretKey4();
                break;
            case 5:
                secretKey = getSecretKey5();
                break;
        }
        return secretKey;
    }

    /**
     * The super call runs first; the payload is then laid out as device uuid, login key, device id
     * padded to 22 bytes, one type byte and an optional beacon key.
     */
    @Override
    public void pairDevice2(PairParam pairParam, ResultCallback<PairResult> callback) {
        super.pairDevice2(pairParam, callback);

        // deviceConfig.devId supplies the leading uuid bytes in both branches, while
        // pairParam.devId fills the device id field only outside pre-connect.
        byte[] uuidByte = ByteCodec.toBytes(deviceConfig.devId); //uuid

        byte[] macByte;
        byte[] keyByte;
        // Pre-connect pairing sends zeroed login key (6 bytes) and device id (22 bytes) in place of
        // real values.
        if (pairParam.preConnect) {
            macByte = new byte[6]; //login key
            keyByte = new byte[22]; //device id
            Arrays.fill(macByte, (byte) 0x00);
            Arrays.fill(keyByte, (byte) 0x00);
        } else {
            macByte = ByteCodec.toBytes(deviceConfig.localKey);
            keyByte = ByteCodec.toBytes(pairParam.devId);
        }

        // The device id field is padded with zeros to 22 bytes; an id longer than 22 bytes would
        // make this length negative and throw.
        byte[] empty = new byte[22 - keyByte.length]; //empty reserved
        Arrays.fill(empty, (byte) 0x00);

        byte[] typeByte;
        if (pairParam.needBeaconKey) {
            // Type 16 is set whenever needBeaconKey is true, even if no beacon key was given, in
            // which case the type byte ends the payload.
            typeByte = new byte[]{16};//type 16
        } else {
            typeByte = new byte[]{0};//type 0
        }
        byte[] beaconKey = null;
        if (StringUtils.isNotBlank(pairParam.beaconKey)) {
            // The beacon key is hex text, so a 20-character string decodes to 10 bytes and later
            // gets 6 zero bytes of padding.
            beaconKey = ByteCodec.hexToBytes(pairParam.beaconKey); //beacon key
        }

        List<byte[]> components = new ArrayList<>();
        components.add(uuidByte);
        components.add(macByte);
        components.add(keyByte);
        components.add(empty);
        components.add(typeByte);
        // The beacon key goes in only when asked for and given, zero-padded to one 16-byte block;
        // longer keys are sent unpadded.
        if (pairParam.needBeaconKey && beaconKey != null) {
            components.add(beaconKey);

            // padding
            if (BLOCK_SIZE > beaconKey.length) {
                byte[] emptyBeaconKey = new byte[BLOCK_SIZE - beaconKey.length];
                Arrays.fill(emptyBeaconKey, (byte) 0x00);
                components.add(emptyBeaconKey);
            }
        }

        byte[] payload = ByteUtil.concatAll(components);

        X2Request request;

        // A first pair is encrypted with key 2 (auth key plus srand); a reconnect uses key 5
        // (device key plus srand).
        if(!pairParam.reconnect){
            request = new X2Request.X2RequestBuilder()
                    .setAckSn(0)
                    .setCode(1)
                    .setPayloadSeed(payload)
                    .setProtocolVersion(signalLevel)
                    .setPayloadFlag(payload.length)
                    .setSecretKey(getSecretKey2())
                    .setSecurityFlag(2)
                    .setKeyProvider(new TagErrorCallback(TAG))
                    .build();
        }else {
            //reconnect
            request = new X2Request.X2RequestBuilder()
                    .setAckSn(0)
                    .setCode(1)
                    .setPayloadSeed(payload)
                    .setProtocolVersion(signalLevel)
                    .setPayloadFlag(payload.length)
                    .setSecretKey(getSecretKey5())
                                    .setSecurityFlag(5)
                    .setKeyProvider(new TagErrorCallback(TAG))
                    .build();
        }

        sendRequest(request);
    }

    /**
     * Asks for all DPs with code 3 and an empty payload; the callback follows only the request's
     * completion, and any values the device sends back arrive through the report cases of
     * handleResponse.
     */
    @Override
    public void syncAllDps(final ResultCallback<String> callback) {
        final X2Request request = new X2Request.X2RequestBuilder()
                .setAckSn(0)
                .setCode(3)
                .setPayloadSeed(new byte[0])
                .setPayloadFlag(0)
                .setProtocolVersion(signalLevel)
                .setSecretKey(getSecretKey5())
                .setSecurityFlag(5)
                .setKeyProvider(new CompletionCallback() {
                    @Override
                    public void onSuccess() {
                        if (callback != null) {
                            callback.onSuccess("");
                        }
                    }

                    @Override
                    public void onError(Exception e) {
                        if (callback != null) {
                            callback.onError(205200, "SEND_COMMAND_ERROR");
                        }
                    }
                })
                .build();
        sendRequest(request);
    }

    /**
     * Code 39 carries the DP list encrypted with key 5; the device's own code 39 reply is only
     * logged in handleResponse.
     */
    @Override
    public void sendDps(DpRequestBuilder.ParsedDps params, final ResultCallback<Boolean> callback) {
        final int code = 39;

        L.d(TAG, "publishDps: ");
        // An empty or incomplete DP list returns before dpSequence changes, so a rejected call
        // uses up no sequence number.
        if (params.dpIds == null || params.dpTypes == null ||
                params.dpPackages == null || params.dpIds.size() == 0) {
            L.e(TAG, "sendDps dpIdList is empty");
            if (callback != null) {
                callback.onError(205203, "DPS_IS_INVALID");
            }
            return;
        }

        // Pre-increment: the sequence sent is never 0 after a successful pair.
        dpSequence++;
        // The sequence is already taken at this point; a later write failure reaches the callback
        // but does not roll dpSequence back.
        byte[] payload = PacketCodec.buildPacketsWithVersion(true, dpSequence, params.dpIds,
                params.dpTypes, params.dpPackages);

        X2Request request = new X2Request.X2RequestBuilder()
                .setAckSn(0)
                .setCode(code)
                .setPayloadSeed(payload)
                .setProtocolVersion(signalLevel)
                .setPayloadFlag(payload.length)
                .setSecretKey(getSecretKey5())
                .setSecurityFlag(5)
                .setKeyProvider(new CompletionCallback() {
                    @Override
                    public void onSuccess() {
                        L.d(TAG, "onCommandSuccess() called");
                        if (callback != null) {
                            callback.onSuccess(true);
                        }
                    }

                    @Override
                    public void onError(Exception e) {
                        L.e(TAG, "onError: " + e.getMessage());
                        if (callback != null) {
                            callback.onError(205200, "SEND_COMMAND_ERROR");
                        }
                    }
                })
                .build();
        sendRequest(request);
    }

    /**
     * Code 5 with an empty payload; the callback follows the request's completion, and the
     * device's own answer only appears in the log through case 5.
     */
    @Override
    public void unbindDevice(final ResultCallback<Boolean> callback) {
        final int code = 5;
        final X2Request request = new X2Request.X2RequestBuilder()
                .setAckSn(0)
                .setCode(code).setPayloadSeed(new byte[0])
                .setPayloadFlag(0)
                .setProtocolVersion(signalLevel)
                .setSecretKey(getSecretKey5())
                .setSecurityFlag(5)
                .setKeyProvider(new CompletionCallback() {
                    @Override
                    public void onSuccess() {
                        L.d(TAG, "onCommandSuccess() called");
                        if (callback != null) {
                            callback.onSuccess(true);
                        }
                    }

                    @Override
                    public void onError(Exception e) {
                        L.e(TAG, "onError: " + e.getMessage());
                        if (callback != null) {
                            callback.onError(205200, "SEND_COMMAND_ERROR");
                        }
                    }
                })
                .build();
        sendRequest(request);
    }

    /**
     * Code 6, empty payload, key 5, with the same callback pattern as unbindDevice; the device's
     * answer is only logged in case 6.
     */
    @Override
    public void resetDevice(final ResultCallback<Boolean> callback) {
        final X2Request request = new X2Request.X2RequestBuilder()
                .setAckSn(0)
                .setCode(6)
                .setPayloadSeed(new byte[0])
                .setPayloadFlag(0)
                .setProtocolVersion(signalLevel)
                .setSecretKey(getSecretKey5())
                .setSecurityFlag(5)
                .setKeyProvider(new CompletionCallback() {
                    @Override
                    public void onSuccess() {
                        L.d(TAG, "onCommandSuccess() called");
                        if (callback != null) {
                            callback.onSuccess(true);
                        }
                    }

                    @Override
                    public void onError(Exception e) {
                        L.e(TAG, "onError: " + e.getMessage());
                        if (callback != null) {
                            callback.onError(205200, "SEND_COMMAND_ERROR");
                        }
                    }
                })
                .build();
        sendRequest(request);
    }

    /**
     * rawData is sent unchanged as a code 35 payload; null or empty input fails at once without
     * any request.
     */
    @Override
    public void sendRawData(byte[] rawData, final IResultCallback callback) {
        if (rawData == null || rawData.length == 0) {
            if (callback != null) {
                // IResultCallback takes its error code as a string, hence String.valueOf on the
                // numeric code.
                callback.onError(String.valueOf(205202), "PARAM_ERROR");
            }
            return;
        }
        X2Request request = new X2Request.X2RequestBuilder()
                .setAckSn(0)
                .setCode(35)
                .setProtocolVersion(signalLevel)
                .setPayloadSeed(rawData)
                .setPayloadFlag(rawData.length)
                .setSecretKey(getSecretKey5())
                .setSecurityFlag(5)
                .setKeyProvider(new CompletionCallback() {
                    @Override
                    public void onSuccess() {
                        if (callback != null) {
                            callback.onSuccess();
                        }
                    }

                    @Override
                    public void onError(Exception e) {
                        L.e(TAG, "onError: " + e.getMessage());
                        if (callback != null) {
                            callback.onError(String.valueOf(205200),
                                    "SEND_COMMAND_ERROR");
                        }
                    }
                })
                .build();
        sendRequest(request);
    }

    /**
     * Starts a big-data transfer: code 7 with body 0 and cmdType asks the device for the summary,
     * and case 7 of handleResponse then drives codes 8 to 10.
     */
    @Override
    public void openDataChannel(String devId, int cmdType, DataChannelListener listener) {
        // Only one big-data transfer at a time; channelBusy is cleared only by
        // onDataChannelSuccess, onDataChannelError or reset.
        if (channelBusy.compareAndSet(false, true)) {
            bigDataHelper.setDevId(devId);
            setDataChannelListener(listener);
            sendSimpleCommand(cmdType, 7);
            // Timeout message 103 covers the wait for the first summary reply.
            handler.sendEmptyMessageDelayed(dataChannelWhat, DEFAULT_TIMEOUT_MS);
        } else {
            // A refused call does not replace the stored listener, so the running transfer keeps
            // reporting to its own listener.
            if (listener != null) {
                listener.onFail(205108, "CHANNEL_ON_USING");
            }
        }
    }

    /**
     * Only frees the channel flag; cached big-data state and pending handler messages stay as they
     * are.
     */
    @Override
    public void reset() {
        channelBusy.set(false);
    }

    /**
     * Answers a code 32785 time request with ackSn sn; the payload is the millisecond time as 13
     * ASCII digits followed by the time zone offset in hours as a short.
     */
    private void sendTime1Response(long time, int sn) {
        // left-pad the millisecond timestamp to 13 digits
        String utc = String.valueOf(time);
        final StringBuilder finalUTC = new StringBuilder(utc);
        int utcLength = utc.length();
        // Example: time 1000 gives "1000", nine zeros are inserted in front and "0000000001000" is
        // sent; a value of 13 digits or more is sent as it is.
        for (int i = utcLength; i < 13; i++) {
            finalUTC.insert(0, "0");
        }

        final byte[] utcData = ByteUtil.concat(AsciiCodec.toAsciiBytes(finalUTC.toString()),
                ByteUtils3.toShortBytes(TimeZoneUtils.getTimeZoneOffsetHours()));

        X2Request request = new X2Request.X2RequestBuilder()
                .setAckSn(sn)
                .setCode(32785)
                .setProtocolVersion(signalLevel)
                .setPayloadSeed(utcData)
                .setPayloadFlag(utcData.length)
                .setSecretKey(getSecretKey5())
                .setSecurityFlag(5)
                .setKeyProvider(new TagErrorCallback(TAG))
                .build();
        sendRequest(request);
    }

    /**
     * Answers a code 32786 request with seven one-byte fields (year offset, month, day, hour,
     * minute, second, weekday) followed by the hour offset as a short.
     */
    private void sendTime2Response(long time, int sn) {
        Calendar calendar = Calendar.getInstance();
        // The calendar works in the default zone, so the next step shifts it back by that zone's
        // offset at this instant; at +2 hours, 14:00 local is read out as hour 12, the UTC hour.
        calendar.setTimeInMillis(time);
        //時区をUTCにする
        calendar.add(Calendar.MILLISECOND, -TimeZone.getDefault().getOffset(time));

        // The year is sent as an offset from 2000 in one byte, e.g. 2024 becomes 24.
        int year = calendar.get(Calendar.YEAR) - 2000;
        // Calendar.MONTH counts from 0, so January becomes 1 and December 12.
        int month = calendar.get(Calendar.MONTH) + 1;
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        int hour = calendar.get(Calendar.HOUR_OF_DAY); // 24h
        int minute = calendar.get(Calendar.MINUTE);
        int second = calendar.get(Calendar.SECOND);
        // Calendar counts Sunday as 1, so this gives Sunday 0 through Saturday 6.
        int week = calendar.get(Calendar.DAY_OF_WEEK) - 1;

        final byte[] utcData = ByteUtil.concat(new byte[]{(byte) year,
                        (byte) month, (byte) day
                        , (byte) hour, (byte) minute, (byte) second, (byte) week},
                ByteUtils3.toShortBytes(TimeZoneUtils.getTimeZoneOffsetHours()));

        X2Request request = new X2Request.X2RequestBuilder()
                .setAckSn(sn)
                .setCode(32786)
                .setProtocolVersion(signalLevel)
                .setPayloadSeed(utcData)
                .setPayloadFlag(utcData.length)
                .setSecretKey(getSecretKey5())
                .setSecurityFlag(5)
                .setKeyProvider(new TagErrorCallback(TAG))
                .build();
        sendRequest(request);
    }

    /**
     * Key for flag 1, used by the legacy fetchDeviceInfo; when newAuthKey is set it is also the
     * base of key 2.
     */
    private byte[] getSecretKey1() {
        L.i(TAG, "getSecretKey1() called");
        // An empty config value gives an empty array, never null.
        if (!TextUtils.isEmpty(deviceConfig.authKey)) {
            return ByteCodec.hexToBytes(deviceConfig.authKey);
        } else {
            return new byte[0];
        }
    }

    /**
     * Supplies the IV only for the legacy flag 1 request of fetchDeviceInfo; the V4 request passes
     * null instead.
     */
    private byte[] getSecretKeyIv() {
        byte[] result = new byte[0];
        if (!TextUtils.isEmpty(deviceConfig.iv)) {
            result = ByteCodec.hexToBytes(deviceConfig.iv);
        }
        return result;
    }

    /**
     * Key for flag 2, used by the first pair, the legacy certificate steps, activation and Zigbee
     * commands, Wi-Fi device info and onLinkChanged while disconnected.
     */
    private byte[] getSecretKey2() {
        L.i(TAG, "getSecretKey2() called");

        byte[] secretKey2;
        // key 2 depends on srand and authKey from the code 0 reply; before that it is empty.
        if (deviceConfig.srand != null && deviceConfig.authKey != null) {
            // With newAuthKey the stored key 1 is used directly; otherwise a digest of the auth
            // key string is used. Either is then hashed together with the device's srand.
            byte[] secretKey = deviceConfig.newAuthKey ? getSecretKey1() :
                    PacketCodec.md5OrRandom(deviceConfig.authKey.getBytes());
            secretKey2 = PacketCodec.md5OrRandom(ByteUtil.concat(secretKey,
                    deviceConfig.srand));
            return secretKey2;
        } else {
            return new byte[0];
        }
    }

    /**
     * Key for flag 4, a digest of localKey alone; because it needs no srand, the V4
     * fetchDeviceInfo can use it before any device reply.
     */
    private byte[] getSecretKey4() {
        L.i(TAG, "getSecretKey4() called");

        byte[] secretKey4;
        if (TextUtils.isEmpty(deviceConfig.localKey)) {
            return new byte[0];
        } else {
            secretKey4 = PacketCodec.md5OrRandom(ByteCodec.toBytes(deviceConfig.localKey));
            return secretKey4;
        }

    }

    /**
     * Key for flag 5, used by DP traffic, OTA, big data, time replies, ACKs, Wi-Fi info, reconnect
     * pairing and the V4 certificate steps.
     */
    private byte[] getSecretKey5() {
        L.i(TAG, "getSecretKey5() called");

        byte[] secretKey5;
        // key 5 needs both the device key and srand; before the device info reply it is an empty
        // array.
        if (TextUtils.isEmpty(deviceConfig.localKey) || deviceConfig.srand == null) {
            return new byte[0];
        }

        secretKey5 = PacketCodec.md5OrRandom(ByteUtil.concat(ByteCodec.toBytes(deviceConfig.localKey),
                deviceConfig.srand));

        return secretKey5;
    }

    /**
     * Asks for one bulk with code 8; the body is 0, the type byte, then
     * ByteUtil.intToBytes(bulkIndex), and unlike most requests here no ackSn is set.
     */
    private void sendBulkSummary(int type, int bulkIndex) {
        byte[] bodyV4 = new byte[2];
        bodyV4[0] = 0;
        bodyV4[1] = (byte) type;

        byte[] totalV4Body = ByteUtil
                .concat(bodyV4, ByteUtil.intToBytes(bulkIndex));
        final X2Request requestStart = new X2Request.X2RequestBuilder()
                .setCode(8)
                .setProtocolVersion(signalLevel)
                .setPayloadSeed(totalV4Body)
                .setPayloadFlag(totalV4Body.length)
                .setSecretKey(getSecretKey5())
                .setSecurityFlag(5)
                .setKeyProvider(new TagErrorCallback(TAG))
                .build();
        sendRequest(requestStart);
    }

    /**
     * Tells the device to drop its buffered data for this type, using code 10 with the same
     * two-byte body as the open request.
     */
    private void sendBigDataClear(int type) {
        sendSimpleCommand(type, 10);
    }

    /**
     * The body is always two bytes, 0 then the type, and a type above 255 keeps only its low byte;
     * it opens the channel (code 7) and clears it (code 10).
     */
    private void sendSimpleCommand(int type, int code) {
        byte[] body = new byte[2];
        body[0] = 0;
        body[1] = (byte) type;

        byte[] totalBody = body;
        final X2Request requestStart = new X2Request.X2RequestBuilder()
                .setCode(code)
                .setProtocolVersion(signalLevel)
                .setPayloadSeed(totalBody)
                .setPayloadFlag(totalBody.length)
                .setSecretKey(getSecretKey5())
                .setSecurityFlag(5)
                .setKeyProvider(new TagErrorCallback(TAG))
                .build();
        sendRequest(requestStart);
    }

    /**
     * Runs once every bulk is cached; the CRC32 of the bytes from getBulkData is compared with the
     * value case 7 stored through saveBigDataCrc32.
     */
    private void checkAndUploadBigData(final int type) {
        byte[] channelData = bigDataHelper.getBulkData();
        long crc32Value = ByteUtil.crc32(channelData);

        // The assembled data must match the CRC32 from the summary before anything is parsed or
        // uploaded.
        if(crc32Value != bigDataHelper.getBigDataCrc32()){
            onDataChannelError(205109, "CRC_CHECK_ERROR");
            return;
        }

        DataParseBean data = DpDataParser.parseBigData(bigDataHelper.getCacheId(), bigDataHelper.getDevId(), channelData);

        // Nothing to upload still counts as success, and the device is told to clear its buffer.
        if (data == null || data.batchDps == null || data.batchDps.size() <= 0) {
            sendBigDataClear(type);
            onDataChannelSuccess("");
            return;
        }

        // The cache id, not the device id, is what uploadBigDataToServer2 receives as deviceId and
        // sends to the server.
        uploadBigDataToServer2(type, bigDataHelper.getCacheId(), data.batchDps);
    }

    private void uploadBigDataToServer2(final int type, final String deviceId, final List<DataParseBean.BatchDps> dpsList) {
        L.d(TAG, "uploadBigDataToServer() called with: deviceId = [" + deviceId + "], dpsList = [" + dpsList.size() + "]");
        // pollBatchDps hands out the next slice each call; the success callback calls this method
        // again, so slices go up one at a time until an empty slice ends the loop.
        final List<DataParseBean.BatchDps> pieces = bigDataHelper.pollBatchDps(dpsList);
        if (pieces.size() == 0) {
            // Success is reported before the CRC is marked uploaded and before the clear request,
            // and the clear request is sent even when the summary is missing.
            onDataChannelSuccess("");
            if (bigDataHelper.getBigDataSummary() != null) {
                // Marks this CRC as uploaded so a resent summary with the same CRC only clears the
                // device (see case 7).
                bigDataHelper.setPacketReceived(bigDataHelper.getBigDataSummary().totalPkgCRC32, true);
            } else {
                onDataChannelError(205104, "BIG_DATA_SUMMARY_IS_NULL");
            }
            sendBigDataClear(type);
            L.d(TAG, "[upload] data upload over");
            return;
        }

        L.d(TAG, "[upload] uploadToServer" +
                " size = " + pieces.size() +
                ", data = " + JSON.toJSONString(pieces));
        // The same id fills both id arguments of reportBatchDps, and the slice is sent as a JSON
        // string.
        serverApi.reportBatchDps(deviceId,
                deviceId, JSON.toJSONString(pieces), new Business.ResultListener<Boolean>() {
                    @Override
                    public void onSuccess(BusinessResponse busResp, Boolean bizResult, String apiName) {
                        // Each finished slice re-arms the channel timeout so a long upload does
                        // not trip it, then recurses to take the next slice from the same dpsList.
                        restartBigDataTimer();
                        uploadBigDataToServer2(type, deviceId, dpsList);
                        L.d(TAG, "[upload][SUCCESS]" +
                                " upload size = " + pieces.size() +
                                "： upload result " + bizResult);
                    }

                    @Override
                    public void onFailure(BusinessResponse busResp, Boolean bizData, String errorMessage) {
                        L.d(TAG, "uploadBigDataToServer:[upload][ERROR]" +
                                " size = " + pieces.size() +
                                ",  msg = " + busResp.getErrorCode() + "  " + busResp.getErrorMsg());
                        // Any server failure stops the loop and frees the channel through
                        // onDataChannelError.
                        onDataChannelError(263,
                                busResp.getErrorCode() + "  " + busResp.getErrorMsg());
                    }
                });
    }

    /**
     * Legacy step 1: fetches the server certificate, whose public key and CA signature go to the
     * device as code 21; the device's answer lands in case 21.
     */
    private void requestServerCert(){
        L.d(TAG, "authIdentityAfterDeviceInfo.");
        serverApi.fetchServerCert(new Business.ResultListener<SecurityServerCert>() {
            @Override
            public void onSuccess(BusinessResponse busResp, SecurityServerCert bizResult, String apiName) {
                L.d(TAG, "authIdentityAfterDeviceInfo onSuccess: "
                        + "getPublicKey = " + bizResult.getPublicKey()
                        + ", getCaSignature = " + bizResult.getCaSignature());
                sendServerCert(false, bizResult);
            }

            @Override
            public void onFailure(BusinessResponse busResp, SecurityServerCert bizData, String errorMessage) {
                L.e(TAG, " authIdentityAfterDeviceInfo onFailure() called with: getErrorCode = ["
                        + busResp.getErrorCode() + "], getErrorMsg = ["
                        + busResp.getErrorMsg());
                onFetchDeviceInfoError(205206, "AUTH_STEP1_SERVER_ERROR");
            }
        });
    }

    /**
     * Step 2 server call: the server encrypts the device's random, and the result goes to the
     * device as code 22.
     */
    private void encryptRandomByServerCert(String random) {
        L.d(TAG, "step2EncryptDataByServerCert random:" + random);
        serverApi.encryptRandom(random, new Business.ResultListener<SecurityRandomEncrypt>() {
            @Override
            public void onSuccess(BusinessResponse busResp, SecurityRandomEncrypt bizResult, String apiName) {
                sendStep2Data(bizResult);
            }

            @Override
            public void onFailure(BusinessResponse busResp, SecurityRandomEncrypt bizData, String errorMessage) {
                L.e(TAG, " step2EncryptDataByServerCert onFailure() called with: getErrorCode = ["
                        + busResp.getErrorCode() + "], getErrorMsg = ["
                        + busResp.getErrorMsg() + "]");
                onFetchDeviceInfoError(205208, "AUTH_STEP2_SERVER_ERROR");
            }
        });
    }

    /**
     * Step 3 server call: the random argument carries the deviceCert from the code 22 reply, and
     * the server answers with a random that goes out as code 23.
     */
    private void validateDeviceCertByServer(String random) {
        L.d(TAG, "step3AuthDeviceCertByServer random:" + random);
        serverApi.validateDevCert(random, deviceConfig.devId, new Business.ResultListener<String>() {
            @Override
            public void onSuccess(BusinessResponse busResp, String bizResult, String apiName) {
                L.d(TAG, "validateDeviceCertByServer bizResult:" + bizResult);
                // Stored before the empty check so step 4 can send it back with the device's
                // signed reply.
                authRandom = bizResult;
                if (TextUtils.isEmpty(bizResult)) {
                    onFetchDeviceInfoError(205210, "AUTH_STEP3_SERVER_ERROR");
                    return;
                }
                sendServerRandom(bizResult);
            }

            @Override
            public void onFailure(BusinessResponse busResp, String bizData, String errorMessage) {
                L.e(TAG, "validateDeviceCertByServer onFailure() called with: getErrorCode = ["
                        + busResp.getErrorCode() + "], getErrorMsg = ["
                        + busResp.getErrorMsg() + "]");
                onFetchDeviceInfoError(205210, "AUTH_STEP3_SERVER_ERROR");
            }
        });
    }



    /**
     * Step 4 server call: random is the device's serverRandomSign from the code 23 reply, checked
     * by the server with devId and authRandom.
     */
    private void authServerCertEncryptData(String random) {
        L.d(TAG, "step4AuthServerCertEncryptData serverEncryptRandom:" + random);
        serverApi.validatePpk(deviceConfig.devId, authRandom, random, new Business.ResultListener<Boolean>() {
            @Override
            public void onSuccess(BusinessResponse busResp, Boolean bizResult, String apiName) {
                L.d(TAG, "onSuccess() called wit, bizResult = [" + bizResult + "], apiName = [" + apiName + "]");
                // The timeout is cleared on every server answer, true or false, since either one
                // ends the exchange.
                handler.removeMessages(WHAT_FETCH_DEVICE_INFO_TIMEOUT);
                if (bizResult) {
                    // deviceInfo was kept from the code 0 reply only so it can be reported here,
                    // after the server confirms step 4; it is cleared afterwards so it is not
                    // reported twice.
                    onFetchDeviceInfoSuccess(deviceInfo);
                    deviceInfo = null;
                } else {
                    onFetchDeviceInfoError(205212, "AUTH_STEP4_SERVER_ERROR");
                }
            }

            @Override
            public void onFailure(BusinessResponse busResp, Boolean bizData, String message) {
                L.e(TAG, "step4AuthServerCertEncryptData onFailure() called with: getErrorCode = ["
                        + busResp.getErrorCode() + "], getErrorMsg = ["
                        + busResp.getErrorMsg() + "]");
                onFetchDeviceInfoError(205212, "AUTH_STEP4_SERVER_ERROR");
            }
        });
        // Runs right after the async call is queued, not after it answers; the value was already
        // passed to validatePpk, so clearing it here does not change that request.
        authRandom = null;
    }

    /**
     * isInvalidServer true sends only the single 0 byte, as the V4 path does; false sends 1, then
     * the public key and the CA signature, both decoded from hex.
     */
    private void sendServerCert(boolean isInvalidServer, final SecurityServerCert serverCert) {
        L.d(TAG, "step1SendServerCert noCert:" + isInvalidServer);
        // Each of the three send steps arms the auth timeout (message 100); the matching device
        // reply in handleResponse removes it.
        handler.sendEmptyMessageDelayed(WHAT_FETCH_DEVICE_INFO_TIMEOUT, DEFAULT_TIMEOUT_MS);
        byte[] certInput;
        if (!isInvalidServer) {
            // 1: server certificate present
            byte[] hasCert = new byte[1];
            hasCert[0] = 1;
            byte[] pubKeyByte = ByteUtil.hexToBytes(serverCert.getPublicKey());
            byte[] caCertByte = ByteUtil.hexToBytes(serverCert.getCaSignature());
            List<byte[]> certComponents = new ArrayList<>(3);
            certComponents.add(hasCert);
            certComponents.add(pubKeyByte);
            certComponents.add(caCertByte);
            certInput = ByteUtil.concatAll(certComponents);
        } else {
            certInput = new byte[1];
            certInput[0] = 0;
        }
        L.d(TAG, "step1SendServerCert() called with: cert = [" + ByteUtil.toHex(certInput) + "]");

        byte[] key;
        int securityFlag;
        // Keys follow the auth mode fixed in fetchDeviceInfo: legacy uses key 2 with flag 2, V4
        // uses key 5 with flag 5.
        if(!isV4Auth){
            key = getSecretKey2();
            securityFlag = 2;
        }else {
            key = getSecretKey5();
            securityFlag = 5;
        }

        // A failed write ends the exchange with the step 1 device error; on success nothing
        // happens here and the device's code 21 reply carries the flow on.
        sendRequest(new X2Request.X2RequestBuilder()
                .setCode(21)
                .setProtocolVersion(signalLevel)
                .setPayloadSeed(certInput)
                .setPayloadFlag(certInput.length)
                .setSecretKey(key)
                .setSecurityFlag(securityFlag)
                .setKeyProvider(new CompletionCallback() {
                    @Override
                    public void onSuccess() {
                    }

                    @Override
                    public void onError(Exception e) {
                        onFetchDeviceInfoError(205207, "AUTH_STEP1_DEVICE_ERROR");
                    }
                })
                .build());
    }

    /**
     * Step 2 send: a 0 byte followed by the server-encrypted random, as code 22, with the same key
     * choice and timeout as step 1.
     */
    private void sendStep2Data(SecurityRandomEncrypt encryptData) {
        handler.sendEmptyMessageDelayed(WHAT_FETCH_DEVICE_INFO_TIMEOUT, DEFAULT_TIMEOUT_MS);
        byte[] postVal = new byte[1];
        postVal[0] = 0;
        byte[] encryptBytes = ByteUtil.hexToBytes(encryptData.getEncryptedVal());
        byte[] input = ByteUtil.concat(postVal, encryptBytes);
        L.d(TAG, "step2SendServerCertEncryptData() called with: input = [" + ByteUtil.toHex(input) + "]");

        byte[] key;
        int securityFlag;
        if(!isV4Auth){
            key = getSecretKey2();
            securityFlag = 2;
        }else {
            key = getSecretKey5();
            securityFlag = 5;
        }

        sendRequest(new X2Request.X2RequestBuilder()
                .setCode(22)
                .setProtocolVersion(signalLevel)
                .setPayloadSeed(input)
                .setPayloadFlag(input.length)
                .setSecretKey(key)
                .setSecurityFlag(securityFlag)
                .setKeyProvider(new CompletionCallback() {
                    @Override
                    public void onSuccess() {
                    }

                    @Override
                    public void onError(Exception e) {
                        onFetchDeviceInfoError(205209, "AUTH_STEP2_DEVICE_ERROR");
                    }
                })
                .build());
    }

    /**
     * Step 3 send: a 0 byte followed by the server random decoded from hex, as code 23; the device
     * answers with its signature in case 23.
     */
    private void sendServerRandom(String serverRandom) {
        handler.sendEmptyMessageDelayed(WHAT_FETCH_DEVICE_INFO_TIMEOUT, DEFAULT_TIMEOUT_MS);
        byte[] postVal = new byte[1];
        postVal[0] = 0;
        byte[] serverRandomByte = ByteUtil.hexToBytes(serverRandom);
        byte[] input = ByteUtil.concat(postVal, serverRandomByte);
        L.d(TAG, "step3SendServerRandom() called with: input = [" + ByteUtil.toHex(input) + "]");

        byte[] key;
        int securityFlag;
        if(!isV4Auth){
            key = getSecretKey2();
            securityFlag = 2;
        }else {
            key = getSecretKey5();
            securityFlag = 5;
        }

        sendRequest(new X2Request.X2RequestBuilder()
                .setCode(23)
                .setProtocolVersion(signalLevel)
                .setPayloadSeed(input)
                .setPayloadFlag(input.length)
                .setSecretKey(key)
                .setSecurityFlag(securityFlag)
                .setKeyProvider(new CompletionCallback() {
                    @Override
                    public void onSuccess() {
                    }

                    @Override
                    public void onError(Exception e) {
                        onFetchDeviceInfoError(205211, "AUTH_STEP3_DEVICE_ERROR");
                    }
                })
                .build());
    }

    /**
     * Opens an OTA with code 12 whose single byte is otaSender.getType(); case 12 goes on only if
     * the device allows OTA version 3.
     */
    private void sendOtaStart() {
        int seq = otaSender.getType();
        byte[] ota = new byte[1];
        ota[0] = (byte) seq;
        X2Request request = new X2Request.X2RequestBuilder()
                .setAckSn(0)
                .setCode(12)
                .setPayloadSeed(ota)
                .setProtocolVersion(signalLevel)
                .setPayloadFlag(1)
                .setSecretKey(getSecretKey5())
                .setSecurityFlag(5)
                .setKeyProvider(otaSendCallback("FUN_SENDER_OTA_START"))
                .build();
        sendRequest(request);
    }

    /**
     * Sends the file header built from otaInfo.fileInfo as code 13; the device's answer in case 13
     * leads to the offset exchange.
     */
    private void sendOtaFile() {
        byte[] fileData = otaSender.buildOtaStartPackage(otaInfo.fileInfo);
        X2Request request = new X2Request.X2RequestBuilder()
                .setAckSn(0)
                .setCode(13)
                .setPayloadSeed(fileData)
                .setProtocolVersion(signalLevel)
                .setPayloadFlag(fileData.length)
                .setSecretKey(getSecretKey5())
                .setSecurityFlag(5)
                .setKeyProvider(otaSendCallback("FUN_SENDER_OTA_FILE"))
                .build();
        sendRequest(request);
    }

    /**
     * Sends the type byte and the resume offset as code 14; the offset the device returns in case
     * 14 becomes the start point for data.
     */
    private void sendOtaOffset(int offset) {
        byte[] otaOffset = ByteUtil.concat(new byte[]{(byte) otaSender.getType()},
                ByteCodec.intToBytes(offset));
        X2Request request = new X2Request.X2RequestBuilder()
                .setAckSn(0)
                .setCode(14)
                .setPayloadSeed(otaOffset)
                .setProtocolVersion(signalLevel)
                .setPayloadFlag(otaOffset.length)
                .setSecretKey(getSecretKey5())
                .setSecurityFlag(5)
                .setKeyProvider(otaSendCallback("FUN_SENDER_OTA_OFFSET"))
                .build();
        sendRequest(request);
    }

    private void sendOtaData() {
        // Progress is reported before every chunk, including the last call that sends the result
        // request.
        onOtaReady(otaSender.getProgress());
        L.d(TAG, "[send] sendOTAData" + 3 +
                " percent = " + otaSender.getProgress() +
                "%, index = " + otaSender.getPackageIndex());
        X2Request request;
        byte[] ota = otaSender.buildDataPackage();
        // A null chunk means the whole image has been sent; code 16 then asks for the result with
        // the package sequence as its only byte.
        if (ota != null) {
            request = new X2Request.X2RequestBuilder()
                    .setAckSn(0)
                    .setCode(15)
                    .setPayloadSeed(ota)
                    .setProtocolVersion(signalLevel)
                    .setPayloadFlag(ota.length)
                    .setSecretKey(getSecretKey5())
                    .setSecurityFlag(5)
                    .setKeyProvider(otaSendCallback("FUN_SENDER_OTA_UPGRADE"))
                    .build();
            request.setEnabled(true);
        } else {
            // The result request carries only otaSender.getType() and uses TagErrorCallback rather
            // than the OTA send callback of the other steps.
            byte[] offset = new byte[1];
            offset[0] = (byte) otaSender.getType();
            request = new X2Request.X2RequestBuilder()
                    .setAckSn(0)
                    .setCode(16)
                    .setPayloadSeed(offset)
                    .setProtocolVersion(signalLevel)
                    .setPayloadFlag(offset.length)
                    .setSecretKey(getSecretKey5())
                    .setSecurityFlag(5)
                    .setKeyProvider(new TagErrorCallback(TAG))
                    .build();
        }
        sendRequest(request);
    }

    /**
     * Only type 0 and type 1 holders with a Long payload are answered; anything else is dropped,
     * and the callback is not called on any path.
     */
    @Override
    public void send(MeshResultHolder event, ResultCallback<Boolean> callback) {
        // type 0: time format 1, type 1: time format 2
        if (event.getType() == 0) {
            if (event.getPayload() instanceof Long) {
                sendTime1Response(((Long) event.getPayload()).longValue(), event.getCode());
            }
        } else if (event.getType() == 1 && event.getPayload() instanceof Long) {
            sendTime2Response(((Long) event.getPayload()).longValue(), event.getCode());
        }
    }

    @Override
    public boolean isSupported() {
        return true;
    }

    /**
     * The super call runs before the request is built, and the auth mode is chosen from
     * connectParams right after it.
     */
    @Override
    public void fetchDeviceInfo(FetchDeviceInfoParam connectParams, ResultCallback<DeviceInfo> callback) {
        super.fetchDeviceInfo(connectParams, callback);
        X2Request request;
        int securityFlag;
        byte[] randomIv = null;
        byte[] key;
        // Assignment, not comparison: isV4Auth is latched here from connectParams and later
        // decides which key and flag the certificate steps use (2 vs 5) and how the device info
        // reply is routed.
        if(isV4Auth = connectParams.connecting){
            // Key 4 needs only localKey, so the V4 request can go out before srand exists.
            key = getSecretKey4();
            securityFlag = 4;
        }else {
            key = getSecretKey1();
            securityFlag = 1;
            randomIv = getSecretKeyIv();
        }

        // The payload is only this side's protocol version; the reply (code 0) carries srand and
        // the key data that keys 2 and 5 are derived from.
        byte[] signalLevelBytes = ByteUtil.versionToBytes(signalLevel);
        request = new X2Request.X2RequestBuilder()
                .setAckSn(0)
                .setCode(0)
                .setPayloadSeed(signalLevelBytes)
                .setPayloadFlag(signalLevelBytes.length)
                .setSecretKey(key)
                .setRandomIv(randomIv)
                .setProtocolVersion(signalLevel)
                .setSecurityFlag(securityFlag)
                .setKeyProvider(new CompletionCallback() {
                    @Override
                    public void onSuccess() {
                        L.d(TAG, "onCommandSuccess() called");
                    }

                    @Override
                    public void onError(Exception e) {
                        // Only a failed write reports an error here; success waits for the code 0
                        // reply in handleResponse.
                        onFetchDeviceInfoError(205204, "FETCH_DEVICE_INFO_ERROR");
                    }
                })
                .build();

        sendRequest(request);
    }

    @Override
    public void onOtaStart(OtaParam otaParam, ProgressListener listener) {
        super.onOtaStart(otaParam, listener);
        // The session has to exist before sendOtaStart, which reads its package sequence.
        otaSender = new OtaV2DataModel(otaInfo.type, otaParam.fileInfo, otaParam.firmware);
        sendOtaStart();
    }

    /**
     * Code 64 sends the activation map as JSON followed by a 0 byte, encrypted with key 2; the
     * status comes back in case 64.
     */
    @Override
    public void sendZigBeeActivateInfo(Map<String, Object> activateInfo, ResultCallback<Boolean> callback) {
        super.sendZigBeeActivateInfo(activateInfo, callback);

        byte[] activateInfoBytes = ByteCodec.stringToBytes(JSON.toJSONString(activateInfo));
        byte[] postVal = new byte[1];
        postVal[0] = 0;
        // JSON bytes are followed by one 0 byte; sendActivateInfo and sendWifiInfo build their
        // payload the same way.
        byte[] input = ByteUtil.concat(activateInfoBytes, postVal);

        sendRequest(new X2Request.X2RequestBuilder()
                .setAckSn(0)
                .setCode(64)
                .setPayloadSeed(input)
                .setPayloadFlag(input.length)
                .setSecretKey(getSecretKey(2))
                .setSecurityFlag(2)
                .setKeyProvider(new CompletionCallback() {
                    @Override
                    public void onSuccess() {
                        L.d(TAG, "onCommandSuccess() called");

                    }

                    @Override
                    public void onError(Exception e) {
                        L.e(TAG, "onError: " + e.getMessage());
                        onSendZigBeeActivateInfoError(205200, "SEND_COMMAND_ERROR");
                    }
                })
                .build());
    }

    /**
     * Code 65 carries a single 0 byte under key 2; case 65 reports the device's status.
     */
    @Override
    public void sendZigBeeOldActivateInfo(ResultCallback<Boolean> callback) {
        super.sendZigBeeOldActivateInfo(callback);
        byte[] postVal = new byte[1];
        postVal[0] = 0;

        sendRequest(new X2Request.X2RequestBuilder()
                .setAckSn(0)
                .setCode(65)
                .setPayloadSeed(postVal)
                .setPayloadFlag(postVal.length)
                .setSecretKey(getSecretKey(2))
                .setSecurityFlag(2)
                .setKeyProvider(new CompletionCallback() {
                    @Override
                    public void onSuccess() {
                        L.d(TAG, "onCommandSuccess() called");

                    }

                    @Override
                    public void onError(Exception e) {
                        L.e(TAG, "onError: " + e.getMessage());
                        onSendZigBeeOldActivateError(205200, "SEND_COMMAND_ERROR");
                    }
                })
                .build());
    }

    /**
     * Code 33 under key 2; case 33 passes the device's status to onSendActivateInfoSuccess.
     */
    @Override
    public void sendActivateInfo(Map<String, String> activateInfo, ResultCallback<Boolean> callback) {
        super.sendActivateInfo(activateInfo, callback);
        byte[] activateInfoBytes = ByteCodec.stringToBytes(JSON.toJSONString(activateInfo));
        byte[] postVal = new byte[1];
        postVal[0] = 0;
        byte[] input = ByteUtil.concat(activateInfoBytes, postVal);

        sendRequest(new X2Request.X2RequestBuilder()
                .setAckSn(0)
                .setCode(33)
                .setPayloadSeed(input)
                .setPayloadFlag(input.length)
                .setSecretKey(getSecretKey(2))
                .setSecurityFlag(2)
                .setKeyProvider(new CompletionCallback() {
                    @Override
                    public void onSuccess() {
                        L.d(TAG, "onCommandSuccess() called");

                    }

                    @Override
                    public void onError(Exception e) {
                        L.e(TAG, "onError: " + e.getMessage());
                        onSendActivateInfoError(205200, "SEND_COMMAND_ERROR");
                    }
                })
                .build());
    }

    /**
     * Same JSON-plus-0 layout as sendActivateInfo but with code 28 and key 5, so it needs the
     * session key from the device info reply.
     */
    @Override
    public void sendWifiInfo(final Map<String, String> wifiInfo, final ResultCallback<Boolean> callback) {
        super.sendWifiInfo(wifiInfo, callback);
        byte[] wiFiInfoBytes = ByteCodec.stringToBytes(JSON.toJSONString(wifiInfo));
        byte[] postVal = new byte[1];
        postVal[0] = 0;
        byte[] input = ByteUtil.concat(wiFiInfoBytes, postVal);

        sendRequest(new X2Request.X2RequestBuilder()
                .setAckSn(0)
                .setCode(28)
                .setPayloadSeed(input)
                .setPayloadFlag(input.length)
                .setSecretKey(getSecretKey(5))
                .setSecurityFlag(5)
                .setKeyProvider(new CompletionCallback() {
                    @Override
                    public void onSuccess() {
                        L.d(TAG, "onCommandSuccess() called");

                    }

                    @Override
                    public void onError(Exception e) {
                        L.e(TAG, "onError: " + e.getMessage());
                        onSendWifiInfoError(205200, "SEND_COMMAND_ERROR");
                    }
                })
                .build());
    }

    /**
     * Code 26 with an empty payload under key 2; the device information itself arrives in case 26.
     */
    @Override
    public void fetchWifiDevInfo(final ResultCallback<WiFiDevInfo> callback) {
        super.fetchWifiDevInfo(callback);
        byte[] postVal = new byte[]{};

        X2Request request = new X2Request.X2RequestBuilder()
                .setAckSn(0)
                .setCode(26)
                .setPayloadSeed(postVal)
                .setPayloadFlag(0)
                .setSecretKey(getSecretKey(2))
                .setSecurityFlag(2)
                .setKeyProvider(new CompletionCallback() {
                    @Override
                    public void onSuccess() {
                        L.d(TAG, "onCommandSuccess() called");
                    }

                    @Override
                    public void onError(Exception e) {
                        L.e(TAG, "onError: " + e.getMessage());
                        onFetchWifiDeviceInfoError(205221, "BLE_SEND_ERROR");
                    }
                })
                .build();

        sendRequest(request);
    }

    /**
     * The super call runs first, then a new ActivateInfo replaces any earlier one, and its first
     * part is sent at once.
     */
    @Override
    public void sendDeviceActivatedInfo(Map<String, Object> activateInfo, int devActiveType, final ResultCallback<Boolean> callback) {
        super.sendDeviceActivatedInfo(activateInfo, devActiveType, callback);

        this.activateInfo = new ActivateInfo.ActivateInfoBuilder()
                .setType(devActiveType)
                .setParams(activateInfo)
                .build();

        sendDeviceActivateInfo();
    }

    public void sendDeviceActivateInfo() {
        // Re-arms the 10-second timeout message 107 for each chunk, so only a stalled chunk times
        // out.
        handler.removeMessages(WHAT_SEND_DEVICE_ACTIVATED_TIMEOUT);
        handler.sendEmptyMessageDelayed(WHAT_SEND_DEVICE_ACTIVATED_TIMEOUT, DEFAULT_TIMEOUT_MS);

        // getData is read once per request; case 27 calls this method again on status 1, which is
        // how later parts go out.
        byte[] activateInfoBytes = activateInfo.getData();

        sendRequest(new X2Request.X2RequestBuilder()
                .setAckSn(0)
                .setCode(27)
                .setPayloadSeed(activateInfoBytes)
                .setPayloadFlag(activateInfoBytes.length)
                .setSecretKey(getSecretKey(2))
                .setSecurityFlag(2)
                .setKeyProvider(new CompletionCallback() {
                    @Override
                    public void onSuccess() {
                        L.d(TAG, "onCommandSuccess() called");

                    }

                    @Override
                    public void onError(Exception e) {
                        L.e(TAG, "onError: " + e.getMessage());
                        onSendDeviceActivatedInfoError(205221, "BLE_SEND_ERROR");
                    }
                })
                .build());
    }

    @Override
    public void sendRequest(XRequest request) {
        // Requests with no channel set go to the default write characteristic; the protocol
        // version is always overwritten with the current signalLevel.
        if (request.getServiceUuid() == null) {
            request.setServiceUuid(BleUuids.SERVICE_FD50);
            request.setCharUuid(BleUuids.CHAR_VENDOR_1);
        }
        if(request instanceof X2Request) {
            ((X2Request)request).setProtocolVersion(signalLevel);
        }
        super.sendRequest(request);
    }

    /**
     * Code 3 like syncAllDps, but with one byte per DP id; a null or empty list becomes an empty
     * payload, the same request syncAllDps sends.
     */
    @Override
    public void requestDpIds(DpRequestBuilder.DpIds dpIds, final ResultCallback<Boolean> callback) {
        if (dpIds.dpIds == null) {
            // A null list is replaced on the caller's own DpIds object.
            dpIds.dpIds = new ArrayList<>();
        }
        byte[] payload = new byte[dpIds.dpIds.size()];
        // Example: ids 1, null and 300 give bytes 1, 0 and 44, since 300 keeps only its low byte.
        for (int i = 0; i < dpIds.dpIds.size(); i++) {
            // Null IDs are sent as 0, and each ID is cut to its low byte.
            payload[i] = (byte) (dpIds.dpIds.get(i) == null ? 0 : dpIds.dpIds.get(i));
        }

        X2Request request = new X2Request.X2RequestBuilder()
                .setAckSn(0)
                .setCode(3)
                .setPayloadSeed(payload)
                .setPayloadFlag(payload.length)
                .setSecretKey(getSecretKey5())
                .setSecurityFlag(5)
                .setKeyProvider(new CompletionCallback() {
                    @Override
                    public void onSuccess() {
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
                }).build();
        sendRequest(request);
    }

    /**
     * Sends code 34 with one 0 byte, under key 5 when connect is true and key 2 otherwise; the
     * device's answer reaches bleEventListener through case 34.
     */
    @Override
    public void onLinkChanged(boolean connect) {
        byte[] postVal = new byte[1];
        postVal[0] = 0;

        X2Request.X2RequestBuilder requestBuilder = new X2Request.X2RequestBuilder()
                .setAckSn(0)
                .setCode(34)
                .setPayloadSeed(postVal)
                .setPayloadFlag(postVal.length)
                .setSecretKey(getSecretKey(connect? 5 : 2))
                .setSecurityFlag(connect? 5 : 2)
                .setKeyProvider(new CompletionCallback() {
                    @Override
                    public void onSuccess() {
                        L.d(TAG, "onCommandSuccess() called");

                    }

                    @Override
                    public void onError(Exception e) {
                        L.e(TAG, "onError: " + e.getMessage());
                    }
                });
        sendRequest(requestBuilder.build());
    }

    /**
     * The super call runs before the flag is freed.
     */
    @Override
    public void onDataChannelError(int code, String msg) {
        super.onDataChannelError(code, msg);
        // Frees the channel for the next sendDataChannel call; the success path below does the
        // same.
        channelBusy.set(false);
    }

    @Override
    public void onDataChannelSuccess(String msg) {
        super.onDataChannelSuccess(msg);
        channelBusy.set(false);
    }

    /**
     * Removing first keeps one pending channel timeout, and each call moves its deadline to
     * DEFAULT_TIMEOUT_MS from now.
     */
    public void restartBigDataTimer() {
        handler.removeMessages(dataChannelWhat);
        handler.sendEmptyMessageDelayed(dataChannelWhat, DEFAULT_TIMEOUT_MS);
    }

    /**
     * ACKs a net-status report with its sn under code 30 and key 5; the status byte is 0 when ask
     * is true and 1 otherwise.
     */
    private void sendNetStatusAck(int sn, boolean ask) {
        byte[] payload = new byte[1];
        //status
        payload[0] = (byte) (ask ? 0 : 1);
        X2Request requestStart = new X2Request.X2RequestBuilder()
                .setAckSn(sn)
                .setCode(30)
                .setPayloadSeed(payload)
                .setPayloadFlag(payload.length)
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
        sendRequest(requestStart);
    }
}
