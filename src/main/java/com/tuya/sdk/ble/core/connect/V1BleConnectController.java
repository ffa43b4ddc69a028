/*
 * Runs the first-generation BLE protocol for a connected device. Notifications are parsed by the
 * native library into response beans, reduced to a numeric type and result, and dispatched to
 * pairing, data-point caching, time sync, data-channel and firmware-upgrade steps. Outgoing
 * commands are built by the same native library and queued through addXRequest. A session key
 * derived from the login key and the device's random bytes is shared by decryption, pairing and
 * data-point commands. Firmware upgrade takes one of two paths, chosen by the device's reply: a
 * self-chained packet loop on a dedicated OTA characteristic, or a request/acknowledge loop driven
 * by notifications.
 */
package com.tuya.sdk.ble.core.connect;

import android.os.Message;
import android.text.TextUtils;

import com.tuya.ble.jni.BLEJniLib;
import com.tuya.sdk.ble.core.analysis.BleOtaStatHelper;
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
import com.tuya.sdk.ble.core.packet.ISecretKey;
import com.tuya.sdk.ble.core.packet.v1.V1DataReceiver;
import com.tuya.sdk.ble.core.sender.XRequest;
import com.tuya.sdk.ble.core.sender.XResponse;
import com.tuya.sdk.ble.core.utils.ASCUtils;
import com.tuya.sdk.ble.core.utils.BLEUtil;
import com.tuya.sdk.ble.core.utils.ByteUtil;
import com.tuya.sdk.ble.core.utils.DataParser;
import com.tuya.sdk.ble.core.utils.TByteUtil;
import com.tuya.sdk.ble.core.utils.TimeZoneUtils;
import com.tuya.sdk.ble.core.utils.V1V2Compat;
import com.tuya.smart.android.ble.api.DataChannelListener;
import com.tuya.smart.android.ble.api.OnBleUpgradeListener;
import com.tuya.smart.android.common.utils.L;
import com.tuya.smart.android.network.Business;
import com.tuya.smart.android.network.http.BusinessResponse;
import com.tuya.smart.sdk.api.IResultCallback;

import java.util.Calendar;
import java.util.List;
import java.util.UUID;

public class V1BleConnectController extends AbsConnectController implements ISecretKey {
    private static final String TAG = "tyble_ControllerV1";

    /**
     * Owns the separate data channel. Its notifications bypass the protocol parser below, and it
     * only receives the device address and id once pairing succeeds.
     */
    private ChannelController mChannelController;

    public V1BleConnectController() {
        mChannelController = new ChannelController();
    }

    @Override
    void onNotificationReceived(UUID service, UUID character, byte[] bytes) {
        // Data-channel notifications are handed off whole and never reach the native parser, so
        // they cannot be misread as protocol frames.
        if (TuyaUUIDs.DC_NOTIFY_CHARACTER_UUID.equals(character)) {
            mChannelController.onNotificationReceived(bytes);
            return;
        }

        L.d(TAG, "onCharacteristicChanged.... bytes " + DataParser.bytesToString(bytes));
        saveConfigLog("receive:[" + DataParser.bytesToString(bytes) + "]");
        // The parser can hold partial frames between calls. A null result means it is still
        // waiting for more fragments, so nothing is dispatched yet.
        Object ret = BLEJniLib.getInstance().parseReceived(bytes, dataReceiver);
        if (ret == null) {
            L.i(TAG, "onNotificationReceived: wait for next package");
            return;
        }
        L.i(TAG, "onCharacteristicChanged  .... ret " + ret.toString());
        saveConfigLog("Parse:[" + ret.toString() + "]，localKey = [***]");
        // Every recognised bean is reduced to a type and a result code, and both default to -1. An
        // unrecognised bean therefore falls to the switch's default branch and is ignored.
        int type = -1;
        int normalRet = -1;
        if (ret instanceof BLEDevInfoBean) {
            type = 0;
        } else if (ret instanceof NormalResponseBean) {
            type = ((NormalResponseBean) ret).getType();
            normalRet = ((NormalResponseBean) ret).getData();
        } else if (ret instanceof ExtTypeResponseBean) {
            type = ((ExtTypeResponseBean) ret).type;
            normalRet = ((ExtTypeResponseBean) ret).subType;
        } else if (ret instanceof TimeDpResponseBean) {
            type = ((TimeDpResponseBean) ret).type;
            normalRet = ((TimeDpResponseBean) ret).subType;
        } else if (ret instanceof BLEDpResponseBean) { //status return
            type = ((BLEDpResponseBean) ret).getType();
        } else if (ret instanceof NormalResponseSecretBean) {
            type = ((NormalResponseSecretBean) ret).getType();
            // The result of this bean arrives encrypted. It is decrypted with the current session
            // key and read as a decimal integer; an empty decryption result is treated as the
            // failure value -1.
            String aseRet = BLEUtil.bleAesDecrypt(((NormalResponseSecretBean) ret).getData(), getSessionKey(), false);
            if (TextUtils.isEmpty(aseRet)) {
                normalRet = -1;
            } else {
                normalRet = Integer.parseInt(aseRet);
            }
        } else if (ret instanceof BLEOtaBean) {
            L.d(TAG, "notify BLEOtaBean   .... status " + ((BLEOtaBean) ret).getStatus());
            saveUpdateLog("notify BLEOtaBean   .... status " + ((BLEOtaBean) ret).getStatus());
            // The final OTA 1.0 result arrives as its own bean rather than a typed response.
            // Status 0 sends 305 and any other status sets an error and sends 304. The method
            // returns at once, so the type switch is skipped.
            switch (((BLEOtaBean) ret).getStatus()) {
                case 0:
                    saveUpdateLog("[upload][SUCCESS] upgrade success!");
                    mHandler.sendEmptyMessage(305);
                    break;
                case 1:
                    saveUpdateLog("[upload][ERROR] upgrade fail");
                    otaErrorMsg = "BLE_OTA_RESULT_FAIL";
                    mHandler.sendEmptyMessage(304);
                    break;
                default:
                    saveUpdateLog("[upload][ERROR] upgrade fail unknown");
                    otaErrorMsg = "BLE_OTA_RESULT_FAIL";
                    mHandler.sendEmptyMessage(304);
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
            case 0://ask device version
                L.d(TAG, "type  FRA_QRY_DEV_INFO_RESP " + type + "  normalRet " + normalRet);
                // The device random is stored here, and getSessionKey cannot produce a key until
                // it is set. The info request must therefore complete before pairing or any
                // encrypted command.
                if (ret instanceof BLEDevInfoBean) {
                    BLEDevInfoBean infoBean = (BLEDevInfoBean) ret;
                    mPairBean.dv = infoBean.getDeviceVersionString();
                    mPairBean.pv = infoBean.getProtocalVersionString();
                    mPairBean.srand = infoBean.getRandom();
                    mPairBean.authKey = infoBean.getAuthKeyString();
                    // An unconfigured device is first given a login key (see requestDevicePair). A
                    // configured one goes straight to the pair request.
                    if (mPairBean.isNoConfig()) {//no pair
                        mHandler.sendEmptyMessage(102);
                    } else {//isPair
                        mHandler.sendEmptyMessage(117);
                    }
                }
                break;
            case 1://pair's response
                L.d(TAG, "type  PAIR_RESP " + type + "  normalRet " + normalRet);
                if (normalRet == 0) {
                    mPairBean.isPaired = true;
                    // The data channel is given the device identity only after a successful pair,
                    // so opening it before this point has no address or id to use.
                    mChannelController.setInfo(mPairBean.address, mPairBean.devId);
                    mHandler.sendEmptyMessage(108);
                    saveConfigLog("[SUCCESS] pair success ");
                } else {
                    mHandler.sendEmptyMessage(107);
                    saveConfigLog("[ERROR] pair error, ret = " + normalRet);
                }
                break;
            case 2:
                if (normalRet == 0) {
                    L.d(TAG, "cmd send success ");
                }
                break;
            case 3: // dps reported by the device, needs an ack
                // Reported data points are cached with time 0. This type, unlike type 4, must be
                // acknowledged, so the ack is sent even when the bean is not a data-point bean.
                if (ret instanceof BLEDpResponseBean) {
                    dpsCache.updateDpStatus(0, (BLEDpResponseBean) ret);
                }
                replyAck();
                break;
            case 4:
                if (ret instanceof BLEDpResponseBean) {
                    dpsCache.updateDpStatus(0, (BLEDpResponseBean) ret);
                }
                break;
            case 5:
                L.d(TAG, "type  FRM_PWD_SET_RESP " + type + "  normalRet " + normalRet);
                // Type 5 answers the set-password request. A zero result continues the
                // unconfigured flow with the same pair request that configured devices send
                // directly.
                if (normalRet == 0) {
                    requestPaired();
                } else {
                    mHandler.sendEmptyMessage(115);
                    saveConfigLog("[ERROR] login key set error, ret = " + normalRet);
                }
                break;
            case 6:
                mHandler.sendEmptyMessage(112);
                break;
            // Extension responses carry a sub-type in normalRet. Each time sub-type is answered
            // with server time, and time-stamped data points are cached with their own time and
            // acknowledged.
            case 0x0a: {
                if (normalRet == 0x81) { // timestamp
                    requestTime(32785);
                } else if (normalRet == 0x82) { // time
                    requestTime(32786);
                } else if (normalRet == 0x84) { // channel id response
                    mChannelController.openDataChannel(null);
                } else if (normalRet == 0x85) {
                    if (ret instanceof TimeDpResponseBean) {
                        int dpsTime = ((TimeDpResponseBean) ret).dpTime;
                        BLEDpResponseBean bean = ((TimeDpResponseBean) ret).dpResponseBean;
                        if (bean != null) {
                            dpsCache.updateDpStatus(dpsTime, bean);
                            // The acknowledgement byte is 0x00 when the data-point bean was parsed
                            // and 0x01 when it was missing, so the device learns whether its
                            // report was taken.
                            replayTimeDpAck(true);
                        } else {
                            replayTimeDpAck(false);
                        }
                    }
                } else {
                    L.e(TAG, "onNotificationReceived: unhandled subtype  = " + normalRet);
                }
                break;
            }
            // This is the third step of OTA 2.0. The device reports the offset it already holds,
            // and sending resumes from that offset. The cast assumes this type only ever comes
            // from an OTA2IndexBean.
            case 0x0b://ota 2.0 offset index
                if (normalRet == 0) {
                    saveUpdateLog("[start] ota 2.0  offset =  " + ((OTA2IndexBean) ret).getIndex());
                    mUpdateV2Model.setOffsetIndex(((OTA2IndexBean) ret).getIndex());
                    otaV2SendData();
                } else {
                    saveUpdateLog("[start][ERROR] ota 2.0 upgrade can't update for index check error ");
                    otaErrorMsg = "BLE_OTA_OFFSET_INDEX_FAIL";
                    mHandler.sendEmptyMessage(304);
                }
                break;
            // The device accepts the upgrade and names its OTA version. Version 3 selects the 2.0
            // model and its packet maximum; any other value falls back to 1.0. otaVersion is
            // stored here and later picks the model used by percentOfOTA.
            case 0x0c: // upgrade request response
                if (normalRet == 0) {
                    int version = ((NormalResponseBean) ret).getVersion();
                    saveUpdateLog("[start][WARNING] upgrade start ,OTA version = " + version);
                    L.d(TAG, "[start][WARNING] upgrade start ,OTA version = " + version);
                    if (version == 3) {
                        BleOtaStatHelper.getInstance().otaStatStart(mPairBean.devId, "ble_ota_v1_pro");
                        otaVersion = 3;
                        mUpdateV2Model.setMaximum(((NormalResponseBean) ret).getMaximum());
                        mUpdateV2Model.prepareForFirmwareFile(3);
                        saveUpdateLog("[start][WARNING] upgrade start OTA 2.0 function, maximun = " + ((NormalResponseBean) ret).getMaximum());
                    } else {
                        BleOtaStatHelper.getInstance().otaStatStart(mPairBean.devId, "ble_ota_v1");
                        otaVersion = 1;
                        saveUpdateLog("[start][WARNING] upgrade start OTA 1.0 function");
                        mUpgradeModel.prepareForFirmwareFile(1);
                    }
                } else {
                    saveUpdateLog("[start][ERROR] upgrade reject. ret = " + String.valueOf(normalRet));
                    otaErrorMsg = "BLE_OTA_DEVICE_STATE_FAIL";
                    mHandler.sendEmptyMessage(304);
                }
                break;
            // This is the second step of OTA 2.0. Once the device accepts the file info, the
            // offset it can receive is queried.
            case 0x0d://ota 2.0
                if (normalRet == 0) {
                    saveUpdateLog("[start] ota 2.0 file info check normal");
                    otaV2QueryRealFileOffset((OTA2AccessBean) ret);
                } else {
                    saveUpdateLog("[start]【ERROR】 ota 2.0 file info check error ret = " + normalRet);
                    otaErrorMsg = "BLE_OTA_DEVICE_FILE_CHECK_FAIL";
                    mHandler.sendEmptyMessage(304);
                }
                break;
            // Each acknowledged 2.0 data package triggers the next one. This notification-driven
            // loop ends when otaV2SendData sends the send-over request.
            case 0x0e://ota 2.0
                if (normalRet == 0) {
                    L.i(TAG, "onNotificationReceived: check normal start Next");
                    saveUpdateLog("[upload] onNotificationReceived: check normal ");
                    otaV2SendData();
                } else {
                    saveUpdateLog("[start][ERROR] send ota check data error! ");
                    otaErrorMsg = "BLE_OTA_ACK_FAIL";
                    mHandler.sendEmptyMessage(304);
                }
                break;
            case 0x0f://ota 2.0
                if (normalRet == 0) {
                    saveUpdateLog("[upload] ota 2.0 mcu result success");
                    mHandler.sendEmptyMessage(305);
                } else {
                    saveUpdateLog("[upload][ERROR] ota 2.0 mcu result error ");
                    otaErrorMsg = "BLE_OTA_RESULT_FAIL";
                    mHandler.sendEmptyMessage(304);
                }
                break;
            default:
                break;
        }

    }


    private BLEUpgradeDataModel mUpgradeModel;
    private BLEUpgradeV2DataModel mUpdateV2Model;

    /**
     * Stays 1 until the upgrade-request response selects version 3. It is read only by
     * percentOfOTA.
     */
    private int otaVersion = 1;

    /**
     * The receiver is built with this controller as its ISecretKey, so the parser can pull the
     * current session key while it decodes frames.
     */
    private V1DataReceiver dataReceiver = new V1DataReceiver(this);

    @Override
    public byte[] getSecretKey(int flag) {
        // Returns an empty array instead of null when no session key can be derived yet, which
        // happens before the device random arrives or when there is no login key.
        byte[] key = getSessionKey();
        if (key == null) {
            key = new byte[0];
        }
        return key;
    }

    @Override
    public boolean handleMessage(Message msg) {
        L.i(TAG, "handleMessage: msg " + msg.what);
        switch (msg.what) {
            // arg1 carries the firmware version, and only 1 and 3 are handled. These are the same
            // values that case 0x0c passes to prepareForFirmwareFile. Version 1 starts the
            // self-chained packet loop, version 3 starts the file-info handshake, and anything
            // else fails the upgrade.
            case 302: //File preprocessing
                int version = msg.arg1;
                if (version == 1) {//ota1.0
                    otaFirmwareSize = mUpgradeModel.getFileLength();
                    sendOtaV1Data();
                } else if (version == 3) {//ota2.0
                    otaFirmwareSize = mUpdateV2Model.getFileLength();
                    setOTAV2FileInfo();
                } else {
                    otaErrorMsg = "BLE_OTA_UNKNOWN";
                    mHandler.sendEmptyMessage(304);
                }
                break;
            case 303:
                otaErrorMsg = "BLE_OTA_FILE_LOAD_FAIL";
                mHandler.sendEmptyMessage(304);
                break;
            default:
                return super.handleMessage(msg);
        }
        // Returns false after handling 302 or 303. All other messages are left to the base class.
        return false;
    }

    @Override
    void getDeviceInfo() {
        // The reply is not delivered through this callback. It arrives as a notification of type 0
        // and is handled in onNotificationReceived.
        byte[] input = BLEJniLib.getInstance().getDeviceInfoRequest();
        addXRequest(new XRequest(input, new XResponse() {
            @Override
            public void onError(Exception e) {
                L.e(TAG, "onError: " + e.getMessage());
            }

            @Override
            public void onCommandSuccess() {
                L.d(TAG, "onCommandSuccess: ");
            }
        }));
    }

    @Override
    void requestDevicePair() {
        // When the device is unconfigured, the login key is set first; its type-5 response then
        // triggers requestPaired.
        if (mPairBean.isNoConfig()) {//no pair
            List<RequestPackage> packageList = BLEJniLib.getInstance().getSetPasswordRequest(mPairBean.loginKey);
            addRequest(packageList);
        } else {//isPair
            requestPaired();
        }
    }

    private void requestPaired() {
        // The pair request includes the session key, so it depends on the device random stored
        // from the device-info response.
        List<RequestPackage> packageList = BLEJniLib.getInstance().
                getPairRequest(mPairBean.uuid, mPairBean.loginKey, getSessionKey());
        addRequest(packageList);
    }

    @Override
    void requestDeviceAllDps() {
        List<RequestPackage> packageList = BLEJniLib.getInstance().getDeviceStatusQuery();
        addRequest(packageList);
    }

    private void replyAck() {
        List<RequestPackage> packageList = BLEJniLib.getInstance().getReplayAckRequest();
        addRequest(packageList);
    }

    private void replayTimeDpAck(boolean success) {
        // The sub-type 0x85 matches the time-stamped data-point notification that this call
        // acknowledges.
        List<RequestPackage> packages = BLEJniLib.getInstance().generateExtRequest
                (0x85, success ? new byte[]{0x00} : new byte[]{0x01});
        addRequest(packages);
    }

    @Override
    void requestOTA() {
        BleOtaStatHelper.getInstance().otaStatStart(mPairBean.devId, "ble_ota_v1");
        saveUpdateLog("request OTA");
        // The request is queued as blocking. The device's answer comes back as notification type
        // 0x0c, which picks the OTA version.
        List<RequestPackage> packageList = BLEJniLib.getInstance().getUpgradeRequest();
        addRequest(packageList, true);
    }

    /**
     * Wraps the native packets in a single request. Blocking requests also record the current time
     * in activeValue, which sendDps and sendOtaV1Data refresh in the same way. Send errors are
     * only logged.
     */
    private void addRequest(List<RequestPackage> packageList, boolean block) {
        XRequest request = new XRequest(V1V2Compat.convertListToArrays(packageList), new XResponse() {
            @Override
            public void onError(Exception e) {
                L.e(TAG, "onError: " + e.getMessage());
            }

            @Override
            public void onCommandSuccess() {
                L.d(TAG, "onCommandSuccess: ");
            }
        });
        request.setLevel(block ? XRequest.Level.BLOCK : XRequest.Level.NORMAL);
        addXRequest(request);
        if (block) {
            activeValue = System.currentTimeMillis();
        }
    }

    private void addRequest(List<RequestPackage> packageList) {
        addRequest(packageList, false);
    }

    private void setOTAV2FileInfo() {
        saveUpdateLog("[start] ota 2.0 start  send file info");
        // This is the first step of OTA 2.0. The model packs the file description with the product
        // id, and the device answers with type 0x0d.
        byte[] info = mUpdateV2Model.packageFileInfo(mPairBean.productId);
        List<RequestPackage> data = BLEJniLib.getInstance().getOTA2FileInfo(info, info.length);
        addRequest(data, true);
    }

    private void otaV2QueryRealFileOffset(OTA2AccessBean bean) {
        // The model turns the device's access bean into a start index. The index is sent as
        // little-endian bytes and answered by type 0x0b.
        int receiveIndex = mUpdateV2Model.getFileAccessIndex(bean);
        List<RequestPackage> data = BLEJniLib.getInstance().getOTA2FileOffset(TByteUtil.intToByteArrayLE(receiveIndex));
        addRequest(data, true);
    }

    private void otaV2SendData() {
        // The loop stops without sending anything once the controller leaves OTA status. That can
        // happen mid-transfer, since each step is triggered by a notification.
        if (!isOtaStatus()) {
            saveUpdateLog("[v2ota error] isOta Status = false");
            return;
        }
        // A null package means the whole file has been sent. The send-over request is issued
        // instead, and the device's verdict arrives as type 0x0f.
        byte[] value = mUpdateV2Model.getRequestPackageData();
        // Message 306 is sent on every step, before the package is queued, including the final
        // send-over step.
        mHandler.sendEmptyMessage(306);
        if (value != null) {
            List<RequestPackage> data = BLEJniLib.getInstance().getOTA2FileData(value);
            L.d(TAG, "otaV2SendData " + data.size());
            saveUpdateLog("[upload] ota 2.0 send per big package  percent = " + mUpdateV2Model.getUpgradePercent() + "%");
            addRequest(data, true);
        } else {
            List<RequestPackage> data = BLEJniLib.getInstance().getOTA2FileDataSendOver();
            saveUpdateLog("[upload] ota 2.0 send last package! wait mcu result");
            addRequest(data, true);
        }
    }

    @Override
    public void deviceFirmwareUpgrade(String binPackagePath, int type, String version, OnBleUpgradeListener listener) {
        // Both models are rebuilt only when no upgrade is running, so a repeated call during an
        // upgrade keeps the current file state. Which model is used is decided later by the
        // device's reply.
        if (!isOtaStatus()) {
            mUpgradeModel = new BLEUpgradeDataModel(mHandler, binPackagePath);
            mUpdateV2Model = new BLEUpgradeV2DataModel(mHandler, binPackagePath);
        }
        super.deviceFirmwareUpgrade(type, version, listener);
    }

    @Override
    public void unbindDevice(IResultCallback iResultCallback) {
        resetFactory(iResultCallback);
    }

    @Override
    public void resetFactory(final IResultCallback iControlCallback) {
        List<RequestPackage> packageList = BLEJniLib.getInstance().getUnbindDeviceRequest();
        // The reset callback fires as soon as the unbind command has been sent, and the device
        // sends no response for it.
        addXRequest(new XRequest(V1V2Compat.convertListToArrays(packageList), new XResponse() {
            @Override
            public void onError(Exception e) {
                // A send error is reported to the caller but still recorded as possibly
                // successful, since the device may have acted on it. The controller is torn down
                // at once.
                L.e(TAG, "onError: " + e.getMessage());
                iControlCallback.onError("error", "cmd send error");
                unbindResultRecord(false, "cmd send error ,maybe success");
                onDestroy();
            }

            @Override
            public void onCommandSuccess() {
                L.d(TAG, "onCommandSuccess: ");
                iControlCallback.onSuccess();
                unbindResultRecord(true, "");
                // Teardown is delayed 1000 ms after a successful send rather than done inside the
                // callback.
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        onDestroy();
                    }
                }, 1000);
            }
        }));
    }

    @Override
    public void sendDps(String devId, String dps, final IResultCallback iControlCallback) {
        L.d(TAG, "sendDps() called with: devId = [" + devId + "], dps = [" + dps + "], iControlCallback = [" + iControlCallback + "]");
        saveConfigLog("[1.0publish] dps = " + dps);
        // Data points are refused while an upgrade is running, so commands never mix with firmware
        // packets.
        if (isOtaStatus()) {
            iControlCallback.onError("error", "now is upgrade ota");
            L.e(TAG, "now is upgrade ota");
            saveConfigLog("[send][error]now is upgrade ota");
            return;
        }
        DpsSender.Combine combine = DpsSender.combineSendDps(0, devId, dps);
        // A missing list or an empty id list fails the call before anything is built or queued.
        if (combine.dpIdList == null || combine.dpTypeList == null
                || combine.valueList == null || combine.dpIdList.size() == 0) {
            L.e(TAG, "sendDps dpIdList is empty");
            saveConfigLog("[1.0publish]no dps or dps is invalid");
            iControlCallback.onError("error", "no dps or dps is invalid");
            return;
        }


        // The value list is split into parallel arrays of payloads and lengths, indexed like the
        // id and type lists. For example, two values give dataArray of length 2 and lens of length
        // 2, each taken from getData and getLen.
        byte[][] dataArray = new byte[combine.valueList.size()][];
        int[] lens = new int[combine.valueList.size()];
        for (int i = 0; i < combine.valueList.size(); i++) {
            dataArray[i] = combine.valueList.get(i).getData();
            lens[i] = combine.valueList.get(i).getLen();
        }

        List<RequestPackage> packageList = BLEJniLib.getInstance().getDpsCommandList(
                V1V2Compat.getIntArrayFromList(combine.dpIdList),
                V1V2Compat.getIntArrayFromList(combine.dpTypeList),
                lens,
                dataArray,
                getSessionKey()
        );
        addXRequest(new XRequest(V1V2Compat.convertListToArrays(packageList), new XResponse() {
            @Override
            public void onError(Exception e) {
                L.e(TAG, "onError: " + e.getMessage());
                iControlCallback.onError("error", e.getMessage());
            }

            @Override
            public void onCommandSuccess() {
                L.d(TAG, "onCommandSuccess: ");
                iControlCallback.onSuccess();
            }
        }));
        // activeValue is set when the request is queued, not when it completes.
        activeValue = System.currentTimeMillis();
    }

    @Override
    int percentOfOTA() {
        int percent;
        // This reads whichever model the device's upgrade response selected. Before that response,
        // otaVersion is 1, so the 1.0 model is used.
        if (otaVersion == 3) {
            percent = mUpdateV2Model.getUpgradePercent();
        } else {
            percent = mUpgradeModel.getUpgradePercent();
        }
        return percent;
    }

    private void sendOtaV1Data() {
        if (!isOtaStatus()) {
            saveUpdateLog("[ota error] isOta Status = false");
            return;
        }
        // A null package means the file is finished. Otherwise this package is written, and the
        // next call is scheduled only after the write succeeds, so the packets go out one at a
        // time.
        byte[] input = mUpgradeModel.getRequestPackageData();
        mHandler.sendEmptyMessage(306);

        XRequest request;
        if (input == null) {//end send
            saveUpdateLog("[send][OVER] sendOtaData over  waiting ota return ");
            // The closing request carries the model's final index, the file length and the file
            // CRC32. The device's verdict comes back later as a BLEOtaBean.
            byte[] overRequest = BLEJniLib.getInstance().getUpgradeSendOverRequest(mUpgradeModel.getIndex(), mUpgradeModel.getFileLength(), mUpgradeModel.getCrc32OfFile());
            request = new XRequest(overRequest, new XResponse() {
                @Override
                public void onError(Exception e) {
                    otaErrorMsg = "BLE_OTA_SEND_FAIL";
                    mHandler.sendEmptyMessage(304);
                }

                @Override
                public void onCommandSuccess() {
                }
            });
        } else {
            saveUpdateLog("[send] sendOtaData percent = " + mUpgradeModel.getUpgradePercent() + "%, index = " + mUpgradeModel.getIndex());
            request = new XRequest(input, new XResponse() {
                @Override
                public void onError(Exception e) {
                    otaErrorMsg = "BLE_OTA_SEND_FAIL";
                    mHandler.sendEmptyMessage(304);
                }

                @Override
                public void onCommandSuccess() {
                    //next send
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            sendOtaV1Data();
                        }
                    }, 20L);
                }
            });
        }
        request.setLevel(XRequest.Level.BLOCK);
        // OTA 1.0 packets go to their own service and characteristic, not the default one used by
        // addXRequest callers.
        request.setServiceUuid(TuyaUUIDs.OTA_V1_SERVICE);
        request.setCharacterUuid(TuyaUUIDs.OTA_V1_WRITE_CHARACTER_UUID);
        addXRequest(request);
        activeValue = System.currentTimeMillis();
    }

    private byte[] getSessionKey() {
        // Returns null until both a login key and the device random are present, which leaves
        // callers such as getSecretKey to deal with a missing key.
        if (TextUtils.isEmpty(mPairBean.loginKey) || mPairBean.srand == null) {
            return null;
        }
        byte[] randomKey = mPairBean.srand;
        byte[] loginKey = mPairBean.loginKey.getBytes();
        // The input is the random bytes followed by the login-key bytes. For example, an 8-byte
        // random and a 6-byte key give a 14-byte array with the key starting at index 8. The
        // native call writes the result into a 16-byte buffer.
        byte[] crcInput = new byte[loginKey.length + randomKey.length];
        System.arraycopy(randomKey, 0, crcInput, 0, randomKey.length);
        System.arraycopy(loginKey, 0, crcInput, randomKey.length, loginKey.length);

        byte[] sessionByte = new byte[16];
        BLEJniLib.madeSessionKey(crcInput, 12, sessionByte);
        return sessionByte;
    }

    private void requestTime(final int code) {
        // The server returns seconds and onSuccess converts them to milliseconds. On failure the
        // error is only logged, and the device's time request gets no reply.
        mBusiness.getTime(new Business.ResultListener<Long>() {
            @Override
            public void onFailure(BusinessResponse businessResponse, Long aLong, String s) {
                L.e(TAG, "getTime onFailure code = " + businessResponse.getErrorCode() + ", msg = " + businessResponse.getErrorMsg());
                saveConfigLog("getTime onFailure code = " + businessResponse.getErrorCode() + ", msg = " + businessResponse.getErrorMsg());
            }

            @Override
            public void onSuccess(BusinessResponse businessResponse, Long aLong, String s) {
                saveConfigLog("update Time = " + aLong);
                // The code stored when the request was made decides which format is sent. Any
                // other code sends nothing.
                if (code == 32785) {
                    sendTimestampToDevice(aLong * 1000);
                } else if (code == 32786) {
                    sendTimeToDevice(aLong * 1000);
                }
            }
        });
    }

    private void sendTimestampToDevice(long timestamp) {
        String stringTime = String.valueOf(timestamp);
        StringBuilder sb = new StringBuilder(stringTime);
        // The millisecond value is left-padded with zeros to 13 digits. For example, 5000 becomes
        // "0000000005000", with nine zeros inserted. Values that are already 13 digits or longer
        // are left unchanged.
        for (int i = stringTime.length(); i < 13; i++) {
            sb.insert(0, "0");
        }
        byte[] asc = ASCUtils.stringToByte(sb.toString());
        // The time-zone value from TimeZoneUtils is packed into two bytes and appended after the
        // digits.
        byte[] zoneByte = TByteUtil.int2TwoBytes(TimeZoneUtils.getTimeZoneIntValueBy100Times());
        List<RequestPackage> packages = BLEJniLib.getInstance().generateExtRequest(0x81, ByteUtil.mergeBytes(asc, zoneByte));
        addRequest(packages);
    }

    private void sendTimeToDevice(long timestamp) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timestamp);
        // Calendar.getInstance uses the default time zone, so these fields are local time. The
        // year is stored as its offset from 2000, and the month has 1 added because Calendar
        // months start at zero.
        int year = calendar.get(Calendar.YEAR) - 2000;
        int month = calendar.get(Calendar.MONTH) + 1;
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);
        int second = calendar.get(Calendar.SECOND);
        // DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday), so the week index runs from 0 to 6.
        int weekIndex = calendar.get(Calendar.DAY_OF_WEEK) - 1;
        // Seven one-byte fields are followed by the two time-zone bytes from the next step, giving
        // a 9-byte payload for sub-type 0x82.
        byte[] time = new byte[]{(byte) year, (byte) month, (byte) day, (byte) hour, (byte) minute, (byte) second, (byte) weekIndex};

        byte[] zoneByte = TByteUtil.int2TwoBytes(TimeZoneUtils.getTimeZoneIntValueBy100Times());

        List<RequestPackage> packages = BLEJniLib.getInstance().generateExtRequest(0x82, ByteUtil.mergeBytes(time, zoneByte));
        addRequest(packages);
    }

    @Override
    public void startDataChannel(DataChannelListener listener) {
        // The same controller is also opened with a null listener when the device sends the
        // channel-id sub-type 0x84.
        mChannelController.openDataChannel(listener);
    }

    @Override
    public void stopDataChannel() {
        mChannelController.closeDataChannel();
    }

    @Override
    public void publishTransferData(byte[] raw, IResultCallback iResultCallback) {
        // This protocol version does not support raw transfer. The data is ignored, and a non-null
        // callback always gets an error.
        if (iResultCallback != null) {
            iResultCallback.onError("error", "not support");
        }
    }
}
