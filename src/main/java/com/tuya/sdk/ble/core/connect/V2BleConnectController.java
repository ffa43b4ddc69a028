/*
 * Runs one side of a Bluetooth LE device session: it builds encrypted request packets, queues them
 * with addXRequest, and routes each parsed device notification to a handler by its function code.
 * Pairing runs in order: getDeviceInfo fetches or derives a key and asks for device info, the
 * reply fills mPairBean (including srand), and the later keys and the pair request depend on those
 * fields. Firmware upgrade is a chain of request/response steps: start, file info, offset, data
 * packets, result. Each step is sent only after the device's reply to the one before. Data-point
 * reports from the device are acknowledged and written into dpsCache, and time requests are
 * answered with server time fetched over the network.
 */
package com.tuya.sdk.ble.core.connect;

import android.annotation.TargetApi;
import android.os.Message;
import android.text.TextUtils;

import com.tuya.sdk.ble.core.analysis.BleOtaStatHelper;
import com.tuya.sdk.ble.core.connect.bean.AuthKeyBean;
import com.tuya.sdk.ble.core.ota.BLEUpgradeV3DataModel;
import com.tuya.sdk.ble.core.packet.ISecretKey;
import com.tuya.sdk.ble.core.packet.PackReceiver;
import com.tuya.sdk.ble.core.packet.TuyaDataPacket;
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
import com.tuya.sdk.ble.core.sender.X2Request;
import com.tuya.sdk.ble.core.sender.XRequest;
import com.tuya.sdk.ble.core.sender.XResponse;
import com.tuya.sdk.ble.core.utils.ASCUtils;
import com.tuya.sdk.ble.core.utils.ByteUtil;
import com.tuya.sdk.ble.core.utils.DataParser;
import com.tuya.sdk.ble.core.utils.TByteUtil;
import com.tuya.sdk.ble.core.utils.TimeZoneUtils;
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
 * Controller for one device connection; it also acts as the key source for its own PackReceiver.
 * Each request picks one of five key derivations and tags the packet with the matching security
 * flag number, and getSecretKey maps that number back to the same derivation. mPairBean is both
 * read and written here, so its fields must be filled in the order the pairing replies arrive.
 */
@TargetApi(18)
public class V2BleConnectController extends AbsConnectController implements ISecretKey {

    /**
     * Tag shared by every logcat line from this controller.
     */
    private static final String TAG = "tyble_ControllerV2";
    /**
     * Upgrade state for the current firmware transfer. It stays null until deviceFirmwareUpgrade
     * accepts a type, so percentOfOTA checks for null; the OTA reply branches and senders
     * dereference it directly.
     */
    private BLEUpgradeV3DataModel mUpdateModel;
    /**
     * Reassembles and decrypts incoming notification bytes; it is handed this controller as its
     * ISecretKey.
     */
    private PackReceiver packReceiver = new PackReceiver(this);

    @Override
    void onNotificationReceived(UUID service, UUID character, byte[] value) {
        // Every raw notification is logged to logcat and to the config log before parsing, so
        // malformed packets are still recorded.
        L.d(TAG, "onNotificationReceived: " + DataParser.bytesToString(value));
        saveConfigLog("received: " + DataParser.bytesToString(value));
        // A null result dispatches nothing. A non-null result is dispatched even when its payload
        // failed to parse, so each branch can send a negative ack or abort the upgrade.
        Ret ret = packReceiver.parseDataReceived(value);
        if (ret != null) {
            if (!ret.reps.success()) {
                L.e(TAG, "onNotificationReceived: parse error " + ret);
            }
            saveConfigLog("[parsed] " + ret);
            L.i(TAG, "[parsed] " + ret);
            dealWithResponse(ret);
        }
    }

    /**
     * Dispatches on ret.code. Each branch first checks ret.reps.success() and then the payload
     * type, so a payload of an unexpected class is silently ignored. Branches that the device
     * starts itself (data-point reports, time requests) answer with the same code and echo ret.sn
     * as ack_sn. Branches that answer this controller's own requests either post a handler message
     * or send the next request in a chain.
     */
    private void dealWithResponse(Ret ret) {
        if (ret.code == 0) {
            if (!ret.reps.success()) {
                L.e(TAG, "dealWithResponse:FUN_SENDER_DEVICE_INFO parse error " + ret);
            } else if (ret.reps instanceof DeviceInfoRep) {
                // These fields must be stored before the pair step, because getSecretKey2 and
                // getSecretKey5 read srand and authKey and return an empty array while srand is
                // null.
                DeviceInfoRep rep = (DeviceInfoRep) ret.reps;
                mPairBean.dv = rep.deviceVersion;
                mPairBean.pv = rep.protocolVersion;
                mPairBean.srand = rep.srand;
                mPairBean.authKey = rep.authKey;
                mPairBean.oldDevId = rep.devId;
                mPairBean.mv = rep.mcuVersion;
                mPairBean.newAuthKey = rep.newAuthKey;
                // In the unconfigured flow, a device reporting itself bound stops pairing with
                // message 101 unless this is a shared pairing. Otherwise message 102 continues the
                // flow. The configured flow goes straight to message 117.
                if (mPairBean.isNoConfig()) {
                    if (rep.isBind && !mPairBean.isShare) {
                        L.e(TAG, "dealWithResponse: FUN_SENDER_DEVICE_INFO device is already bind , stop config");
                        mHandler.sendEmptyMessage(101);
                        return;
                    }
                    mHandler.sendEmptyMessage(102);
                } else {
                    mHandler.sendEmptyMessage(117);
                }
            }
        } else if (ret.code == 1) {
            if (!ret.reps.success()) {
                L.e(TAG, "dealWithResponse:FUN_SENDER_PAIR parse error " + ret);
                // A pair reply that fails to parse and an explicit bind failure both post 107.
                // Only a true bindStatus sets isPaired and posts 108.
                mHandler.sendEmptyMessage(107);
            } else if (ret.reps instanceof PairRep) {
                boolean bindSuccess = ((PairRep) ret.reps).bindStatus;
                if (bindSuccess) {
                    L.d(TAG, "dealWithResponse:FUN_SENDER_PAIR  bind success");
                    mPairBean.isPaired = true;
                    mHandler.sendEmptyMessage(108);
                } else {
                    L.e(TAG, "dealWithResponse:FUN_SENDER_PAIR bind fail");
                    mHandler.sendEmptyMessage(107);
                }
            }
        } else if (ret.code == 5) {
            if (!ret.reps.success()) {
                L.e(TAG, "dealWithResponse:FUN_SENDER_UNBIND parse error " + ret);
            } else if (ret.reps instanceof UnbindRep) {
                boolean unbindRet = ((UnbindRep) ret.reps).status;
                L.e(TAG, "dealWithResponse:FUN_SENDER_UNBIND, unbindRet = " + unbindRet);
                // Message 112 is posted whatever the status, and the status only decides what
                // unbindResultRecord receives. The reset branch below follows the same pattern.
                mHandler.sendEmptyMessage(112);
                if (unbindRet) {
                    unbindResultRecord(true, "");
                } else {
                    unbindResultRecord(false, "unbindRet = " + unbindRet);
                }
            }
        } else if (ret.code == 6) {
            if (!ret.reps.success()) {
                L.e(TAG, "dealWithResponse:FUN_SENDER_DEVICE_RESET parse error " + ret);
            } else if (ret.reps instanceof ResetRep) {
                boolean resetRet = ((ResetRep) ret.reps).status;
                L.e(TAG, "dealWithResponse:FUN_SENDER_DEVICE_RESET, resetRet = " + resetRet);
                mHandler.sendEmptyMessage(112);
                if (resetRet) {
                    unbindResultRecord(true, "");
                } else {
                    unbindResultRecord(false, "resetRet = " + resetRet);
                }
            }
        } else if (ret.code == 2) {
            if (!ret.reps.success()) {
                L.e(TAG, "dealWithResponse:FUN_SENDER_DPS parse error " + ret);
            } else if (ret.reps instanceof DpsSendRep) {
                // The write result only gets logged here; the sendDps caller was already notified
                // through the request's XResponse.
                boolean sendDpsRet = ((DpsSendRep) ret.reps).status;
                L.i(TAG, "dealWithResponse:FUN_SENDER_DPS, sendDpsRet = " + sendDpsRet);
            }
        } else if (ret.code == 3) {
            if (!ret.reps.success()) {
                L.e(TAG, "dealWithResponse:FUN_SENDER_DEVICE_STATUS parse error " + ret);
            } else if (ret.reps instanceof DeviceStatusSendRep) {
                boolean statusQueryRet = ((DeviceStatusSendRep) ret.reps).status;
                L.d(TAG, "dealWithResponse:FUN_SENDER_DEVICE_STATUS, statusQueryRet = " + statusQueryRet);
            }
        } else if (ret.code == 32769) {
            if (!ret.reps.success()) {
                L.e(TAG, "dealWithResponse:FUN_RECEIVE_DP parse error " + ret);
                // The device is told the report failed (status byte 1) and the cache is left
                // untouched.
                replayDpsReportAck(32769, ret.sn, false);
            } else if (ret.reps instanceof DpsReportRep) {
                // The ack is queued before the cache update, and this report type passes 0 as the
                // first argument to updateDpStatus.
                replayDpsReportAck(32769, ret.sn, true);
                dpsCache.updateDpStatus(0, ((DpsReportRep) ret.reps).bleDpResponseBean);
            }
        } else if (ret.code == 32772) {
            if (!ret.reps.success()) {
                L.e(TAG, "dealWithResponse:FUN_RECEIVE_STATUS_DP parse error " + ret);
                replayDpsReportAck(32772, ret.sn, false);
            } else if (ret.reps instanceof StatusDpsReportRep) {
                StatusDpsReportRep statusDpsReportRep = (StatusDpsReportRep) ret.reps;
                // Status reports need the longer ack that echoes the device's two sequence bytes
                // and flag back to it.
                replayDpsStatusReportAck(32772, ret.sn, true,
                        statusDpsReportRep.rsnh, statusDpsReportRep.rshl, statusDpsReportRep.flag);

                // The timestamp argument is 0 here, while the time-stamped variant in the next
                // branch passes its own dpTime.
                dpsCache.updateDpStatus(statusDpsReportRep.flag,
                        0, statusDpsReportRep.bleDpResponseBean);
            }
        } else if (ret.code == 32773) {
            if (!ret.reps.success()) {
                L.e(TAG, "dealWithResponse:FUN_RECEIVE_STATUS_TIME_DP parse error " + ret);
                replayDpsReportAck(32773, ret.sn, false);
            } else if (ret.reps instanceof StatusTimeDpsReportRep) {
                StatusTimeDpsReportRep statusTimeDpsReportRep = (StatusTimeDpsReportRep) ret.reps;
                replayDpsStatusReportAck(32773, ret.sn, true,
                        statusTimeDpsReportRep.rsnh, statusTimeDpsReportRep.rshl, statusTimeDpsReportRep.flag);

                dpsCache.updateDpStatus(statusTimeDpsReportRep.flag,
                        statusTimeDpsReportRep.dpTime, statusTimeDpsReportRep.bleDpResponseBean);
            }
        } else if (ret.code == 32771) {
            if (!ret.reps.success()) {
                L.e(TAG, "dealWithResponse:FUN_RECEIVE_TIME_DP parse error " + ret);
                replayDpsReportAck(32771, ret.sn, false);
            } else if (ret.reps instanceof TimeDpsReportRep) {
                replayDpsReportAck(32771, ret.sn, true);
                dpsCache.updateDpStatus(((TimeDpsReportRep) ret.reps).dpTime, ((TimeDpsReportRep) ret.reps).bleDpResponseBean);
            }
        } else if (ret.code == 32785) {
            if (!ret.reps.success()) {
                L.e(TAG, "dealWithResponse:FUN_RECEIVE_TIME1_REQ parse error " + ret);
            } else if (ret.reps instanceof Time1ReqRep) {
                // Both time-request codes share requestTime, which chooses the reply format by the
                // code passed in.
                requestTime(ret.sn, ret.code);
            }
        } else if (ret.code == 32786) {
            if (!ret.reps.success()) {
                L.e(TAG, "dealWithResponse:FUN_RECEIVE_TIME2_REQ parse error " + ret);
            } else if (ret.reps instanceof Time2ReqRep) {
                requestTime(ret.sn, ret.code);
            }
        } else if (ret.code == 12) {
            // Every OTA reply is written to the update log before its checks, so failed upgrades
            // leave a trace of what the device sent.
            saveUpdateLog("[receive] ret = " + ret);
            if (!ret.reps.success()) {
                L.e(TAG, "dealWithResponse:FUN_SENDER_OTA_START parse error " + ret);
                otaErrorMsg = "BLE_OTA_DEVICE_STATE_FAIL";
                mHandler.sendEmptyMessage(304);
            } else if (ret.reps instanceof OTAStartRep) {
                // The upgrade continues only if the device allows it and reports otaVersion
                // exactly 3. Any other version fails the upgrade with 304, just as a refusal does.
                if (!((OTAStartRep) ret.reps).allowUpdate || ((OTAStartRep) ret.reps).otaVersion != 3) {
                    otaErrorMsg = "BLE_OTA_DEVICE_STATE_FAIL";
                    mHandler.sendEmptyMessage(304);
                } else {
                    // After the device's maxLimit is stored, prepareForFirmwareFile runs.
                    // handleMessage then continues on 302 by sending the file info, or ends on 303
                    // with a load failure.
                    mUpdateModel.setMaximum(((OTAStartRep) ret.reps).maxLimit);
                    mUpdateModel.prepareForFirmwareFile();
                }
            }
        } else if (ret.code == 13) {
            saveUpdateLog("[receive] ret = " + ret);
            if (!ret.reps.success()) {
                L.e(TAG, "dealWithResponse:FUN_SENDER_OTA_FILE parse error " + ret);
                otaErrorMsg = "BLE_OTA_DEVICE_FILE_CHECK_FAIL";
                mHandler.sendEmptyMessage(304);
            } else if (ret.reps instanceof OTAFileRep) {
                if (((OTAFileRep) ret.reps).state != 0) {
                    otaErrorMsg = "BLE_OTA_DEVICE_FILE_CHECK_FAIL";
                    mHandler.sendEmptyMessage(304);
                } else {
                    // The model turns the device's file reply into the offset to resume from, and
                    // that offset is sent back for the device to confirm.
                    int offset = mUpdateModel.getFileAccessIndex((OTAFileRep) ret.reps);
                    sendOTAOffset(offset);
                }
            }
        } else if (ret.code == 14) {
            saveUpdateLog("[receive] ret = " + ret);
            if (!ret.reps.success()) {
                L.e(TAG, "dealWithResponse:FUN_SENDER_OTA_OFFSET parse error " + ret);
                otaErrorMsg = "BLE_OTA_OFFSET_INDEX_FAIL";
                mHandler.sendEmptyMessage(304);
            } else if (ret.reps instanceof OTAOffsetRep) {
                // The offset the device confirms replaces the model's index, and the data packets
                // start from there.
                mUpdateModel.setOffsetIndex(((OTAOffsetRep) ret.reps).offset);
                sendOTAData();
            }
        } else if (ret.code == 15) {
            if (!ret.reps.success()) {
                L.e(TAG, "dealWithResponse:FUN_SENDER_OTA_UPGRADE parse error " + ret);
                saveUpdateLog("[receive][error] ret = " + ret);
                otaErrorMsg = "BLE_OTA_ACK_FAIL";
                mHandler.sendEmptyMessage(304);
            } else if (ret.reps instanceof OTASendRep) {
                // Each accepted packet (state 0) triggers the next one, so only one data packet is
                // in flight at a time. Any other state aborts with 304.
                if (((OTASendRep) ret.reps).state == 0) {
                    sendOTAData();
                } else {
                    saveUpdateLog("[receive][error] ret = " + ret);
                    otaErrorMsg = "BLE_OTA_ACK_FAIL";
                    mHandler.sendEmptyMessage(304);
                }
            }
        } else if (ret.code == 16) {
            saveUpdateLog("[receive] ret = " + ret);
            if (!ret.reps.success()) {
                L.e(TAG, "dealWithResponse:FUN_SENDER_OTA_UPGRADE parse error " + ret);
                otaErrorMsg = "BLE_OTA_RESULT_FAIL";
                mHandler.sendEmptyMessage(304);
            } else if (ret.reps instanceof OTAResultRep) {
                if (((OTAResultRep) ret.reps).state == 0) {
                    // Only a result state of 0 counts as a finished upgrade (305); every other
                    // outcome posts 304 with otaErrorMsg set first.
                    mHandler.sendEmptyMessage(305);
                } else {
                    otaErrorMsg = "BLE_OTA_RESULT_FAIL";
                    mHandler.sendEmptyMessage(304);
                }
            }
        } else if (ret.code == 35) {
            if (!ret.reps.success()) {
                L.e(TAG, "dealWithResponse:FUN_SENDER_DATA_TRANSFER parse error " + ret);
            } else if (ret.reps instanceof DataTransferRep) {
                // Bytes the device sends on the transfer channel are passed on to the
                // data-transfer listeners.
                notifyDataTransferReport(((DataTransferRep) ret.reps).value);
            }
        }
    }

    /**
     * Takes over the two file-loading outcomes of the upgrade model and hands every other message
     * to the base controller. For 302 and 303 it returns false, since consumeMsg stays false.
     */
    @Override
    public boolean handleMessage(Message msg) {
        L.d(TAG, "handleMessage: msg " + msg.what);
        boolean consumeMsg = false;
        switch (msg.what) {
            case 302:
                // The firmware size is recorded before the file info is sent, so it is known for
                // the rest of the upgrade.
                otaFirmwareSize = mUpdateModel.getFileLength();
                sendOTAInfo();
                break;
            case 303:
                // A file that fails to load is turned into the general OTA failure message 304,
                // with its own error text.
                otaErrorMsg = "BLE_OTA_FILE_LOAD_FAIL";
                mHandler.sendEmptyMessage(304);
                break;
            default:
                consumeMsg = super.handleMessage(msg);
        }

        return consumeMsg;
    }

    /**
     * Device info is always requested after the auth key step, which picks the key and flag the
     * request will use.
     */
    @Override
    void getDeviceInfo() {
        getAuthKey();
    }

    /**
     * Unconfigured devices first fetch an auth key from the server by uuid, then ask for device
     * info using key 1 and the server's random value as IV. Configured devices skip the network
     * and use key 4 with no IV.
     */
    private void getAuthKey() {
        if (mPairBean.isNoConfig()) {
            mBusiness.getAuthKeyByUUID(mPairBean.uuid, new Business.ResultListener<AuthKeyBean>() {
                @Override
                public void onFailure(BusinessResponse businessResponse, AuthKeyBean authKeyBean, String s) {
                    L.d(TAG, "onFailure() called with: businessResponse = [" + businessResponse.getErrorCode()
                            + "], s = [" + businessResponse.getErrorMsg() + "]");
                    // If the fetch fails, the server key is cleared so getSecretKey1 falls back to
                    // an empty array, and pairing is stopped through message 110.
                    mPairBean.serverAuthKey = "";
                    mHandler.sendEmptyMessage(110);
                    saveConfigLog("[getAuthKey]onFailure() called with: businessResponse = ["
                            + businessResponse.getErrorCode() + "], s = [" + businessResponse.getErrorMsg() + "]");
                }

                @Override
                public void onSuccess(BusinessResponse businessResponse, AuthKeyBean authKeyBean, String s) {
                    L.i(TAG, "onSuccess() called with: businessResponse = [" + businessResponse
                            + "], s = [" + authKeyBean + "], s2 = [" + s + "]");
                    saveConfigLog("onSuccess() called with: businessResponse = [" + businessResponse
                            + "], s = [" + authKeyBean + "], s2 = [" + s + "]");
                    // The server reply may come back after pairing has ended; in that case it is
                    // dropped so no request goes out on a stale session.
                    if (!isInConfig()) {
                        return;
                    }
                    // A non-empty error code means the server rejected this device. Its details go
                    // into configErrorBean for the failure reported by message 114.
                    if (!TextUtils.isEmpty(authKeyBean.getErrorCode())) { //error
                        configErrorBean = new ConfigErrorBean();
                        configErrorBean.devId = authKeyBean.getDevId();
                        configErrorBean.errorCode = authKeyBean.getErrorCode();
                        configErrorBean.errorMsg = authKeyBean.getErrorMsg();
                        configErrorBean.iconUrl = authKeyBean.getIconUrl();
                        configErrorBean.name = authKeyBean.getName();
                        mHandler.sendEmptyMessage(114);
                    } else {
                        // serverAuthKey must be set before sendDeviceInfo, because getSecretKey1
                        // is read from it right away as the argument.
                        mPairBean.serverAuthKey = authKeyBean.encryptedAuthKey;
                        sendDeviceInfo(getSecretKey1(), TByteUtil.hexStringToBytes(authKeyBean.random), 1);
                    }
                }
            });
        } else {
            sendDeviceInfo(getSecretKey4(), null, 4);
        }
    }

    /**
     * The device-info request carries no payload. Only the key, IV and security flag vary between
     * the two flows, and the callbacks are empty because the reply arrives as a code-0
     * notification.
     */
    private void sendDeviceInfo(byte[] key, byte[] iv, int flag) {
        X2Request x2Request = new X2Request.Builder().setAck_sn(0)
                .setCode(0)
                .setInput(new byte[0]).setInputLength(0).setSecretKey(key).setIv(iv)
                .setSecurityFlag(flag)
                .setXResponse(new XResponse() {
                    @Override
                    public void onError(Exception e) {
                    }

                    @Override
                    public void onCommandSuccess() {
                    }
                })
                .builder();
        addXRequest(x2Request);
    }

    @Override
    void requestDevicePair() {
        // The pair payload is the uuid, then the login key, then the device id zero-padded to 22
        // bytes, all joined in that order.
        byte[] uuid = TByteUtil.stringToByte(mPairBean.uuid);
        byte[] login_key = TByteUtil.stringToByte(mPairBean.loginKey);
        byte[] device_id = TByteUtil.stringToByte(mPairBean.devId);
        // The device id must encode to at most 22 bytes, or this size is negative and the array
        // allocation throws. For example, a 20-byte id gets 2 padding bytes.
        int remind = 22 - device_id.length;
        byte[] b_remind = new byte[remind];
        Arrays.fill(b_remind, (byte) 0);
        List<byte[]> intL = new ArrayList<>();
        intL.add(uuid);
        intL.add(login_key);
        intL.add(device_id);
        intL.add(b_remind);
        byte[] input = ByteUtil.mergeByteList(intL);
        X2Request x2Request;
        // The same payload is keyed by derivation 2 with flag 2 during first pairing, and by
        // derivation 5 with flag 5 for an already configured device.
        if (mPairBean.isNoConfig()) {
            x2Request = new X2Request.Builder().setAck_sn(0)
                    .setCode(1)
                    .setInput(input).setInputLength(input.length).setSecretKey(getSecretKey2()).setSecurityFlag(2)
                    .setXResponse(new XResponse() {
                        @Override
                        public void onError(Exception e) {
                        }

                        @Override
                        public void onCommandSuccess() {
                        }
                    })
                    .builder();
        } else {
            x2Request = new X2Request.Builder().setAck_sn(0)
                    .setCode(1)
                    .setInput(input).setInputLength(input.length).setSecretKey(getSecretKey5()).setSecurityFlag(5)
                    .setXResponse(new XResponse() {
                        @Override
                        public void onError(Exception e) {
                        }

                        @Override
                        public void onCommandSuccess() {
                        }
                    })
                    .builder();
        }
        addXRequest(x2Request);
    }

    @Override
    void requestDeviceAllDps() {
        X2Request x2Request = new X2Request.Builder().setAck_sn(0)
                .setCode(3)
                .setInput(new byte[0])
                .setInputLength(0)
                .setSecretKey(getSecretKey5())
                .setSecurityFlag(5)
                .setXResponse(new XResponse() {
                    @Override
                    public void onError(Exception e) {
                    }

                    @Override
                    public void onCommandSuccess() {
                    }
                })
                .builder();
        addXRequest(x2Request);
    }

    @Override
    void requestOTA() {
        // The type is 0 or 1, as checked in deviceFirmwareUpgrade. It picks the statistics label
        // and is sent as the only payload byte.
        int type = mUpdateModel.getType();
        BleOtaStatHelper.getInstance()
                .otaStatStart(mPairBean.devId, type == 0 ? "ble_ota_v2" : "ble_ota_mcu_v2");
        byte[] input = {(byte) type};
        X2Request x2Request = new X2Request.Builder().setAck_sn(0)
                .setCode(12)
                .setInput(input)
                .setInputLength(input.length)
                .setSecretKey(getSecretKey5())
                .setSecurityFlag(5)
                .setXResponse(new XResponse() {
                    @Override
                    public void onError(Exception e) {
                    }

                    @Override
                    public void onCommandSuccess() {
                    }
                })
                .builder();
        // This is the first step of the upgrade chain; the device's code-12 reply decides whether
        // any further step is sent.
        x2Request.setLevel(XRequest.Level.BLOCK);
        addXRequest(x2Request);
        saveUpdateLog("request OTA");
        // Every OTA send stamps activeValue with the current time.
        activeValue = System.currentTimeMillis();
    }

    /**
     * Reports 0 until an upgrade model exists, and the model's own percentage after that.
     */
    @Override
    int percentOfOTA() {
        if (mUpdateModel != null) {
            return mUpdateModel.getUpgradePercent();
        }
        return 0;
    }

    private void sendOTAInfo() {
        // The file-info payload is built by the model from the product id. Its reply (code 13)
        // gives the offset to resume from.
        byte[] input = mUpdateModel.packageFileInfo(mPairBean.productId);
        X2Request x2Request = new X2Request.Builder().setAck_sn(0)
                .setCode(13)
                .setInput(input).setInputLength(input.length)
                .setSecretKey(getSecretKey5()).setSecurityFlag(5)
                .setXResponse(new XResponse() {
                    @Override
                    public void onError(Exception e) {
                        L.e(TAG, "onError: " + e.getMessage());
                    }

                    @Override
                    public void onCommandSuccess() {
                        L.d(TAG, "onCommandSuccess() called");
                    }
                })
                .builder();
        x2Request.setLevel(XRequest.Level.BLOCK);
        addXRequest(x2Request);
        activeValue = System.currentTimeMillis();
    }

    private void sendOTAOffset(int offset) {
        // The payload is the type byte followed by the offset as encoded by intToByteArray; for
        // type 1 the first byte is 0x01.
        byte[] input = ByteUtil.mergeBytes(new byte[]{(byte) mUpdateModel.getType()}, TByteUtil.intToByteArray(offset));
        X2Request x2Request = new X2Request.Builder().setAck_sn(0)
                .setCode(14)
                .setInput(input).setInputLength(input.length)
                .setSecretKey(getSecretKey5()).setSecurityFlag(5)
                .setXResponse(new XResponse() {
                    @Override
                    public void onError(Exception e) {
                        L.e(TAG, "onError: " + e.getMessage());
                    }

                    @Override
                    public void onCommandSuccess() {
                        L.d(TAG, "onCommandSuccess() called");
                    }
                }).builder();
        x2Request.setLevel(XRequest.Level.BLOCK);
        addXRequest(x2Request);
        activeValue = System.currentTimeMillis();
    }

    private void sendOTAData() {
        // Message 306 is posted on every call, before the OTA status check, so progress updates go
        // out even when the send is skipped.
        mHandler.sendEmptyMessage(306);
        saveUpdateLog("[send] sendOTAData3 percent = " + mUpdateModel.getUpgradePercent() +
                "%, index = " + mUpdateModel.getIndex());
        // If the upgrade has left OTA status, no packet is sent and the chain stops here with only
        // a log entry.
        if (!isOtaStatus()) {
            saveUpdateLog("[ota error] isOta Status = false");
            return;
        }
        // A non-null array is the next chunk. Null means the model has nothing left, so the result
        // request (code 16) is sent instead.
        byte[] input = mUpdateModel.getRequestPackageData();
        X2Request x2Request;
        if (input != null) {
            x2Request = new X2Request.Builder().setAck_sn(0)
                    .setCode(15)
                    .setInput(input).setInputLength(input.length)
                    .setSecretKey(getSecretKey5()).setSecurityFlag(5)
                    .setXResponse(new XResponse() {
                        @Override
                        public void onError(Exception e) {
                            L.e(TAG, "onError: " + e.getMessage());
                        }

                        @Override
                        public void onCommandSuccess() {
                            L.d(TAG, "onCommandSuccess() called");
                        }
                    }).builder();
            // Data chunks are written without a write response; the device's code-15 notification
            // is what moves the chain forward.
            x2Request.setWriteNoRsp(true);
        } else {
            input = new byte[]{(byte) mUpdateModel.getType()};
            x2Request = new X2Request.Builder().setAck_sn(0)
                    .setCode(16)
                    .setInput(input).setInputLength(input.length)
                    .setSecretKey(getSecretKey5()).setSecurityFlag(5)
                    .setXResponse(new XResponse() {
                        @Override
                        public void onError(Exception e) {
                            L.e(TAG, "onError: " + e.getMessage());
                        }

                        @Override
                        public void onCommandSuccess() {
                            L.d(TAG, "onCommandSuccess() called");
                        }
                    }).builder();
        }
        x2Request.setLevel(XRequest.Level.BLOCK);
        addXRequest(x2Request);
        activeValue = System.currentTimeMillis();
    }

    @Override
    public byte[] getSecretKey(int flag) {
        byte[] key = null;
        if (flag == 1) {
            key = getSecretKey1();
        } else if (flag == 2) {
            key = getSecretKey2();
        } else if (flag == 3) {
            key = getSecretKey3();
        } else if (flag == 4) {
            key = getSecretKey4();
        } else if (flag == 5) {
            key = getSecretKey5();
        }
        return key;
    }

    /**
     * Derivation 1 is the hex-decoded server auth key; it is an empty array when the server key is
     * absent or was cleared after a failed fetch.
     */
    public byte[] getSecretKey1() {
        L.i(TAG, "getSecretKey1() called");
        saveConfigLog("[secretKey]getSecretKey1");
        if (!TextUtils.isEmpty(mPairBean.serverAuthKey)) {
            return TByteUtil.hexStringToBytes(mPairBean.serverAuthKey);
        }
        return new byte[0];
    }

    /**
     * Derivation 2 needs srand and authKey from the device-info reply and returns an empty array
     * before then. When newAuthKey is set, the base is derivation 1; otherwise it is
     * getSecurityKey of the device auth key's bytes. srand is appended to that base and the result
     * run through getSecurityKey again.
     */
    public byte[] getSecretKey2() {
        L.i(TAG, "getSecretKey2() called");
        saveConfigLog("[secretKey]getSecretKey2");
        if (mPairBean.srand != null && mPairBean.authKey != null) {
            byte[] key1;
            if (mPairBean.newAuthKey) {
                key1 = getSecretKey1();
            } else {
                key1 = TuyaDataPacket.getSecurityKey(mPairBean.authKey.getBytes());
            }
            byte[] input = ByteUtil.mergeBytes(key1, mPairBean.srand);
            return TuyaDataPacket.getSecurityKey(input);
        }
        return new byte[0];
    }

    /**
     * Derivation 3 is always an empty array.
     */
    public byte[] getSecretKey3() {
        saveConfigLog("[secretKey]getSecretKey3");
        return new byte[0];
    }

    /**
     * Derivation 4 depends only on the login key, so it can be used for a configured device before
     * any device reply has arrived.
     */
    public byte[] getSecretKey4() {
        L.i(TAG, "getSecretKey4() called");
        saveConfigLog("[secretKey]getSecretKey4");
        if (TextUtils.isEmpty(mPairBean.loginKey)) {
            return new byte[0];
        }
        byte[] input = TByteUtil.stringToByte(mPairBean.loginKey);
        return TuyaDataPacket.getSecurityKey(input);
    }

    /**
     * Derivation 5 is the session key: the login key bytes with srand appended, passed through
     * getSecurityKey. It stays empty until both are known, and every request after pairing uses
     * it.
     */
    public byte[] getSecretKey5() {
        L.i(TAG, "getSecretKey5() called");
        saveConfigLog("[secretKey]getSecretKey5");
        if (TextUtils.isEmpty(mPairBean.loginKey) || mPairBean.srand == null) {
            return new byte[0];
        }
        byte[] b_login_key = TByteUtil.stringToByte(mPairBean.loginKey);
        byte[] input = ByteUtil.mergeBytes(b_login_key, mPairBean.srand);
        return TuyaDataPacket.getSecurityKey(input);
    }

    @Override
    public void sendDps(String devId, String dps, final IResultCallback iControlCallback) {
        L.i(TAG, "sendDps() called with: devId = [" + devId + "], dps = [" + dps + "]"
                + ", iControlCallback = [" + iControlCallback + "]");
        saveConfigLog("[publish] dps = " + dps);
        // Data-point writes are refused during an upgrade so they do not interleave with the OTA
        // chain. The callback must be non-null, since it is called without a check.
        if (isOtaStatus()) {
            iControlCallback.onError("error", "now is upgrade ota");
            L.e(TAG, "now is upgrade ota");
            saveConfigLog("[send][error]now is upgrade ota");
            return;
        }
        final DpsSender.Combine combine = DpsSender.combineSendDps(2, devId, dps);
        // The request is rejected if the parsed dps string yields no ids, or if any of the three
        // lists is missing.
        if (combine.dpIdList == null || combine.dpTypeList == null || combine.valueList == null || combine.dpIdList.size() == 0) {
            L.e(TAG, "sendDps dpIdList is empty");
            saveConfigLog("[publish]no dps or dps is invalid");
            iControlCallback.onError("error", "no dps or dps is invalid");
            return;
        }
        // The three parallel lists are packed into one payload, with each id matched to its type
        // and value by position.
        byte[] dpsData = TuyaDataPacket.generateDpsData(combine.dpIdList, combine.dpTypeList, combine.valueList);

        X2Request x2Request = new X2Request.Builder().setAck_sn(0)
                .setCode(2)
                .setInput(dpsData).setInputLength(dpsData.length)
                .setSecretKey(getSecretKey5()).setSecurityFlag(5)
                .setXResponse(new XResponse() {
                    @Override
                    public void onError(Exception e) {
                        L.e(TAG, "onError: " + e.getMessage());
                        saveConfigLog("[publish] error " + e.getMessage());
                        iControlCallback.onError("error", e.getMessage());
                    }

                    @Override
                    public void onCommandSuccess() {
                        L.d(TAG, "onCommandSuccess() called");
                        saveConfigLog("[publish] onCommandSuccess ");
                        // Success here means the request was sent; the device's own code-2 status
                        // is only logged by dealWithResponse.
                        iControlCallback.onSuccess();
                    }
                })
                .builder();
        addXRequest(x2Request);
        activeValue = System.currentTimeMillis();
    }

    @Override
    public void unbindDevice(final IResultCallback iControlCallback) {
        // Sends code 5 with no payload. The callback must be non-null, and the controller is
        // destroyed whatever the result.
        X2Request x2Request = new X2Request.Builder().setAck_sn(0)
                .setCode(5)
                .setInput(new byte[0]).setInputLength(0)
                .setSecretKey(getSecretKey5()).setSecurityFlag(5)
                .setXResponse(new XResponse() {
                    @Override
                    public void onError(Exception e) {
                        L.e(TAG, "onError: " + e.getMessage());
                        iControlCallback.onError("error", e.getMessage());
                        // If the send fails, the controller is destroyed at once.
                        V2BleConnectController.this.onDestroy();
                    }

                    @Override
                    public void onCommandSuccess() {
                        L.d(TAG, "onCommandSuccess() called");
                        iControlCallback.onSuccess();
                        // After a successful send, destruction waits 2000 ms on the handler, which
                        // leaves time for the device's code-5 reply to be processed.
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                V2BleConnectController.this.onDestroy();
                            }
                        }, 2000);
                    }
                })
                .builder();
        addXRequest(x2Request);
    }

    @Override
    public void resetFactory(final IResultCallback iControlCallback) {
        L.i(TAG, "resetFactory() called with: iControlCallback = [" + iControlCallback + "]");
        X2Request x2Request = new X2Request.Builder().setAck_sn(0)
                .setCode(6)
                .setInput(new byte[0]).setInputLength(0)
                .setSecretKey(getSecretKey5()).setSecurityFlag(5)
                .setXResponse(new XResponse() {
                    @Override
                    public void onError(Exception e) {
                        L.e(TAG, "onError: " + e.getMessage());
                        iControlCallback.onError("error", e.getMessage());
                        V2BleConnectController.this.onDestroy();
                    }

                    @Override
                    public void onCommandSuccess() {
                        L.d(TAG, "onCommandSuccess() called");
                        iControlCallback.onSuccess();
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                V2BleConnectController.this.onDestroy();
                            }
                        }, 2000);
                    }
                })
                .builder();
        addXRequest(x2Request);
    }

    @Override
    public void deviceFirmwareUpgrade(String binPackagePath, int type, String version, final OnBleUpgradeListener listener) {
        // Only types 0 and 1 are accepted; anything else fails right away without touching the
        // upgrade state.
        if (type != 0 && type != 1) {
            listener.onFail("error", "type not support");
            return;
        }
        // A new model is made only when no upgrade is running, so a repeated call during OTA keeps
        // the transfer state it already has.
        if (!isOtaStatus()) {
            mUpdateModel = new BLEUpgradeV3DataModel(mHandler, type, version, binPackagePath);
        }
        if (type == 1) {
            // For type 1 the new version is stored as mv before the base class takes over.
            mPairBean.mv = version;
        }
        super.deviceFirmwareUpgrade(type, version, listener);
    }

    /**
     * The ack reuses the report's code and echoes its sequence number as ack_sn. The payload is
     * one status byte: 0x00 on success, 0x01 on failure.
     */
    private void replayDpsReportAck(int code, int ack_sn, boolean success) {
        byte[] input = {success ? (byte) 0x00 : (byte) 0x01};
        X2Request x2Request = new X2Request.Builder().setAck_sn(ack_sn)
                .setCode(code)
                .setInput(input).setInputLength(input.length)
                .setSecretKey(getSecretKey5()).setSecurityFlag(5)
                .setXResponse(new XResponse() {
                    @Override
                    public void onError(Exception e) {
                    }

                    @Override
                    public void onCommandSuccess() {
                    }
                })
                .builder();
        addXRequest(x2Request);
    }

    private void replayDpsStatusReportAck(int code, int ack_sn, boolean success, byte r_sn_h, byte r_sn_l, int flag) {
        // Status-style reports need four bytes: the two echoed sequence bytes, the flag cut to one
        // byte, and then the status byte.
        byte[] input = {r_sn_h, r_sn_l, (byte) flag, success ? (byte) 0x00 : (byte) 0x01};
        X2Request x2Request = new X2Request.Builder().setAck_sn(ack_sn)
                .setCode(code)
                .setInput(input).setInputLength(input.length)
                .setSecretKey(getSecretKey5()).setSecurityFlag(5)
                .setXResponse(new XResponse() {
                    @Override
                    public void onError(Exception e) {
                        L.e(TAG, "onError: " + e.getMessage());
                    }

                    @Override
                    public void onCommandSuccess() {
                        L.d(TAG, "onCommandSuccess() called");
                    }
                })
                .builder();
        addXRequest(x2Request);
    }

    /**
     * The device's time request is answered only after the server time arrives. If that fetch
     * fails, the device gets no reply.
     */
    private void requestTime(final int ack_sn, final int code) {
        mBusiness.getTime(new Business.ResultListener<Long>() {
            @Override
            public void onFailure(BusinessResponse businessResponse, Long aLong, String s) {
                L.e(TAG, "getTime onFailure code = " + businessResponse.getErrorCode() + ", msg = " + businessResponse.getErrorMsg());
                saveConfigLog("getTime onFailure code = " + businessResponse.getErrorCode() + ", msg = " + businessResponse.getErrorMsg());
            }

            @Override
            public void onSuccess(BusinessResponse businessResponse, Long aLong, String s) {
                L.d(TAG, "onSuccess() called with: businessResponse = [" + businessResponse
                        + "], aLong = [" + aLong + "], s = [" + s + "]");
                saveConfigLog("update Time = " + aLong);
                if (code == 32785) {
                    // The server value is scaled by 1000 into milliseconds, so an input of 5
                    // becomes 5000.
                    sendTimestampToDevice(aLong * 1000L, ack_sn);
                } else if (code == 32786) {
                    sendTimeToDevice(aLong * 1000L, ack_sn);
                }
            }
        });
    }

    /**
     * Sends the millisecond timestamp as a fixed-width decimal string followed by two time-zone
     * bytes.
     */
    private void sendTimestampToDevice(long timestamp, int ack_sn) {
        String stringTime = String.valueOf(timestamp);
        StringBuilder sb = new StringBuilder(stringTime);
        // left-pad the millisecond timestamp with zeros to 13 digits
        for (int i = stringTime.length(); i < 13; i++) {
            // The timestamp is left-padded to 13 digits, so 999999999999 (12 digits) becomes
            // "0999999999999". Longer values are left as they are.
            sb.insert(0, "0");
        }

        byte[] asc = ASCUtils.stringToByte(sb.toString());
        // Two bytes from int2TwoBytes carry the value of getTimeZoneIntValueBy100Times, and they
        // are appended after the digits.
        byte[] zoneByte = TByteUtil.int2TwoBytes(TimeZoneUtils.getTimeZoneIntValueBy100Times());
        saveConfigLog("update Time = " + sb.toString() + ",zone=  "+ TimeZoneUtils.getTimeZoneIntValueBy100Times());
        byte[] input = ByteUtil.mergeBytes(asc,zoneByte);
        X2Request x2Request = new X2Request.Builder().setAck_sn(ack_sn)
                .setCode(32785)
                .setInput(input).setInputLength(input.length)
                .setSecretKey(getSecretKey5()).setSecurityFlag(5)
                .setXResponse(new XResponse() {
                    @Override
                    public void onError(Exception e) {
                    }

                    @Override
                    public void onCommandSuccess() {
                    }
                })
                .builder();
        addXRequest(x2Request);
    }

    /**
     * Sends the broken-down time as seven single bytes followed by the same two time-zone bytes.
     */
    private void sendTimeToDevice(long timestamp, int ack_sn) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timestamp);
        TimeZone zone = TimeZone.getDefault();
        int offset = zone.getOffset(timestamp);
        // The calendar uses the default zone, so subtracting that zone's offset makes its fields
        // read as UTC wall-clock time. With an offset of +8 hours, a local 10:00 reads as 02:00.
        calendar.add(Calendar.MILLISECOND, -offset);
        // The year is sent as its distance from 2000 in one byte.
        int year = calendar.get(Calendar.YEAR) - 2000;
        // Calendar.MONTH starts at 0, so 1 is added to send months 1 to 12.
        int month = calendar.get(Calendar.MONTH) + 1;
        int day = calendar.get(Calendar.DATE);
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);
        int second = calendar.get(Calendar.SECOND);
        // DAY_OF_WEEK runs from 1 (Sunday) to 7, so the byte sent is 0 for Sunday through 6 for
        // Saturday.
        int weekIndex = calendar.get(Calendar.DAY_OF_WEEK) - 1;
        saveConfigLog("update2 Time  year = " + year + ",month = " + month + ",day = " + day
                + ",hour = " + hour + ",min = " + minute + ",sec = " + second
                +",week= " + weekIndex + ", zone = " + TimeZoneUtils.getTimeZoneIntValueBy100Times());
        byte[] time = {(byte) year, (byte) month, (byte) day, (byte) hour, (byte) minute, (byte) second, (byte) weekIndex};

        byte[] zoneByte = TByteUtil.int2TwoBytes(TimeZoneUtils.getTimeZoneIntValueBy100Times());
        byte[] input = ByteUtil.mergeBytes(time,zoneByte);
        X2Request x2Request = new X2Request.Builder().setAck_sn(ack_sn)
                .setCode(32786)
                .setInput(input).setInputLength(input.length)
                .setSecretKey(getSecretKey5()).setSecurityFlag(5)
                .setXResponse(new XResponse() {
                    @Override
                    public void onError(Exception e) {
                    }

                    @Override
                    public void onCommandSuccess() {
                    }
                })
                .builder();
        addXRequest(x2Request);
    }

    @Override
    public void startDataChannel(DataChannelListener listener) {
        listener.onFail(-1, "not support");
    }

    @Override
    public void stopDataChannel() {

    }

    @Override
    public void publishTransferData(byte[] raw, final IResultCallback iResultCallback) {
        // Empty or null data is rejected before anything is queued. The callback may be null. Send
        // results are reported to that callback.
        if (raw == null || raw.length == 0) {
            if (iResultCallback != null) {
                iResultCallback.onError("error", "data is empty");
            }
            return;
        }

        // Raw bytes go out under code 35 with the session key. Data the device sends back under
        // code 35 reaches notifyDataTransferReport through dealWithResponse.
        X2Request x2Request = new X2Request.Builder().setAck_sn(0)
                .setCode(35)
                .setInput(raw).setInputLength(raw.length)
                .setSecretKey(getSecretKey5()).setSecurityFlag(5)
                .setXResponse(new XResponse() {
                    @Override
                    public void onError(Exception e) {
                        L.e(TAG, "onError: " + e.getMessage());
                        if (iResultCallback != null) {
                            iResultCallback.onError("error", e.getMessage());
                        }
                    }

                    @Override
                    public void onCommandSuccess() {
                        L.d(TAG, "onCommandSuccess() called");
                        if (iResultCallback != null) {
                            iResultCallback.onSuccess();
                        }
                    }
                }).builder();
        addXRequest(x2Request);
    }
}
