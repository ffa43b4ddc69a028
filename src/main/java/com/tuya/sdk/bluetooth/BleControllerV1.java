/*
 * Drives one BLE device over the first protocol: it reads device info, sets a password when
 * needed, pairs, syncs time, exchanges data points and runs firmware upgrades in two formats.
 * Outbound commands are built as packet lists by BLEJniLib and queued as XRequest objects through
 * sendRequest. Inbound notifications pass through onFrameReceived, where BLEJniLib.parseReceived
 * turns them into typed beans. A switch on the reply type then triggers the next step or posts a
 * handler message. Pairing needs the random value from the device-info reply, because
 * buildSessionKey reads pairBean.srand. Upgrades are sequenced by device replies, with otaVersion
 * choosing between otaV1Helper and otaV2Helper.
 */
package com.tuya.sdk.bluetooth;

import android.os.Message;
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
import com.tuya.sdk.ble.service.request.XRequest;
import com.tuya.smart.android.ble.api.DataChannelListener;
import com.tuya.smart.android.ble.api.OnBleUpgradeListener;
import com.tuya.smart.android.common.utils.L;
import com.tuya.smart.android.network.Business;
import com.tuya.smart.android.network.http.BusinessResponse;
import com.tuya.smart.sdk.api.IResultCallback;

import java.util.Calendar;
import java.util.List;
import java.util.UUID;

/**
 * Acts as its own BleCommandHandler, so BLEJniLib parse results and OTA pump callbacks come back
 * to this instance.
 */
public class BleControllerV1 extends AbstractBleController implements BleCommandHandler {
    public static final String LOG_TAG2 = "tyble_ControllerV1";

    /**
     * Passed to every parseReceived call, so it holds parser state across notifications until a
     * message is complete.
     */
    public PlainDataReceiver parseBuffer = new PlainDataReceiver(this);

    /**
     * Chunking and progress for the first upgrade format; created in startUpgrade and used when
     * otaVersion is 1.
     */
    public BleUpgradeDataModel otaV1Helper;

    /**
     * Chunking, file info and offset handling for the second upgrade format, used when the device
     * reports OTA version 3.
     */
    public BleOtaUpgradeDataModel otaV2Helper;
    /**
     * Holds 1 or 3, set from the upgrade reply; getUpgradeMode reads it to pick which helper
     * reports progress.
     */
    public int otaVersion = 1;

    /**
     * Receives notifications from CHAR_2B24 directly, bypassing the normal parser; it gets its
     * uuid once pairing succeeds.
     */
    public DataChannelController dataChannel;

    public BleControllerV1() {
        dataChannel = new DataChannelController();
    }

    /**
     * Pairing carries the device uuid, the login key and the derived session key, so
     * pairBean.srand must already be set from the device-info reply.
     */
    private void sendPairRequest() {
        List<RequestPackage> pairRequest = BLEJniLib.getInstance().getPairRequest(pairBean.uuid, pairBean.loginKey, buildSessionKey());
        sendPackagesNormal(pairRequest);
    }

    /**
     * Sent after each type 3 data-point report, but not after type 4 reports.
     */
    private void sendReplayAckRequest() {
        List<RequestPackage> replayAckRequest = BLEJniLib.getInstance().getReplayAckRequest();
        sendPackagesNormal(replayAckRequest);
    }

    /**
     * Answers the device's extended sub type 133 message with one flag byte: 0x00 when support is
     * true (the data point was parsed), 0x01 when it is false.
     */
    private void sendExtFlagRequest(boolean support) {
        byte[] array;
        if (support) {
            array = new byte[1];
            array[0] = 0x00;
        } else {
            array = new byte[1];
            array[0] = 0x01;
        }
        List<RequestPackage> support_ext = BLEJniLib.getInstance().generateExtRequest(133, array);
        sendPackagesNormal(support_ext);
    }

    /**
     * Non-retry path: the request keeps NORMAL level and lastActiveTime is left unchanged.
     */
    private void sendPackagesNormal(List<RequestPackage> requestPackages) {
        sendPackages(requestPackages, false);
    }

    /**
     * Flattens the packet list into one XRequest, whose callbacks only log; callers get no success
     * or failure signal from here.
     */
    private void sendPackages(List<RequestPackage> requestPackages, boolean retry) {
        XRequest request = new XRequest(PackageListUtils.toByteArrays(requestPackages), new CompletionCallback() {
            @Override
            public void onSuccess() {
                L.d(LOG_TAG2, "onCommandSuccess: ");
            }

            @Override
            public void onError(Exception exception) {
                L.e(LOG_TAG2, "onError: " + exception.getMessage());
            }
        });
        // OTA traffic passes retry=true and is queued at BLOCK level; all other commands use
        // NORMAL.
        request.setLevel(retry ? XRequest.Level.BLOCK : XRequest.Level.NORMAL);
        sendRequest(request);
        // Only retried (OTA) sends refresh lastActiveTime.
        if (retry) lastActiveTime = System.currentTimeMillis();
    }

    /**
     * First step of the second upgrade format; the device answers with reply type 13, which leads
     * to sendOta2FileOffset.
     */
    private void sendOta2FileInfo() {
        logError("[start] ota 2.0 start  send file info");
        // The product id goes into the file-info payload, so pairBean.productId must be set before
        // this runs.
        byte[] file = otaV2Helper.buildFileInfo(pairBean.productId);
        List<RequestPackage> fileinfo = BLEJniLib.getInstance().getOTA2FileInfo(file, file.length);
        sendPackages(fileinfo, true);
    }

    /**
     * Sent after a successful type 13 reply; the device answers with type 11, carrying the offset
     * to resume from.
     */
    private void sendOta2FileOffset(OTA2AccessBean tOta2FileBean) {
        // The index comes from otaV2Helper's comparison of the device's file-access reply, and is
        // sent as little-endian int bytes.
        int fileAccessIndex = otaV2Helper.getFileAccessIndex(tOta2FileBean);
        List<RequestPackage> fileOffset = BLEJniLib.getInstance().getOTA2FileOffset(ByteUtils3.intToBytesLE(fileAccessIndex));
        sendPackages(fileOffset, true);
    }

    /**
     * Called after the type 11 offset reply and after each successful type 14 check, so every
     * device ack pulls exactly one more package.
     */
    private void sendOta2FileData() {
        // Once the upgrade is no longer in progress (finished or aborted), a late ack sends
        // nothing.
        if (!isOtaInProgress()) {
            logError("[v2ota error] isOta Status = false");
            return;
        }
        byte[] data = otaV2Helper.getRequestPackage();
        // Message 306 is posted on every pump, including the final send-over step.
        handler.sendEmptyMessage(306);
        // A null package means the helper has no data left, so the send-over packet goes out and
        // the device's type 15 result ends the upgrade.
        if (data != null) {
            List<RequestPackage> requestPackages = BLEJniLib.getInstance().getOTA2FileData(data);
            L.d(LOG_TAG2, "otaV2SendData " + requestPackages.size());
            logError("[upload] ota 2.0 send per big package  percent = " + otaV2Helper.getProgress() + "%");
            sendPackages(requestPackages, true);
        } else {
            List<RequestPackage> last = BLEJniLib.getInstance().getOTA2FileDataSendOver();
            logError("[upload] ota 2.0 send last package! wait mcu result");
            sendPackages(last, true);
        }
    }

    /**
     * Each call sends one chunk of the first upgrade format on service 1912 and characteristic
     * 2B12; OtaCallback gets this instance and pumpOtaV1Data is the static entry that calls back
     * in here.
     */
    private void sendOtaV1Data() {
        if (!isOtaInProgress()) {
            logError("[ota error] isOta Status = false");
            return;
        }
        XRequest request;
        byte[] data = otaV1Helper.getRequestPackage();
        handler.sendEmptyMessage(306);
        // Null data means every chunk is sent; the send-over request carries the last package
        // index, file length and total package count.
        if (data == null) {
            //Transfer complete, no need more data
            logError("[send][OVER] sendOtaData over  waiting ota return ");
            byte[] sendOverData = BLEJniLib.getInstance().getUpgradeSendOverRequest(otaV1Helper.getPackageIndex(),
                    otaV1Helper.getFileLength(), otaV1Helper.getTotalPackages());
            request = new XRequest(sendOverData, new CompletionCallback() {
                @Override
                public void onSuccess() {

                }

                @Override
                public void onError(Exception exception) {
                    // Only a failed send-over write aborts here, by setting the error code before
                    // posting 304; success waits for the device's BLEOtaBean status.
                    otaErrorCode = "BLE_OTA_SEND_FAIL";
                    handler.sendEmptyMessage(304);
                }
            });
        } else {
            logError("[send] sendOtaData percent = " + otaV1Helper.getProgress() + "%, index = "
                    + otaV1Helper.getPackageIndex());
            // Data chunks use OtaCallback instead of an inline callback.
            request = new XRequest(data, new OtaCallback(this));
        }
        // Unlike sendPackages, this always uses BLOCK level and a fixed service and
        // characteristic, so the upgrade data never goes to the default channel.
        request.setLevel(XRequest.Level.BLOCK);
        request.setServiceUuid(BleUuids.SERVICE_1912);
        request.setCharUuid(BleUuids.CHAR_2B12);
        sendRequest(request);
        lastActiveTime = System.currentTimeMillis();
    }

    /**
     * Fetches server time first and only then answers the device; on failure only a log is
     * written, so the device gets no time reply.
     */
    private void requestTimeSync(final int subType) {
        deviceBusiness.getServerTime(new Business.ResultListener<Long>() {
            @Override
            public void onFailure(BusinessResponse bizResponse, Long result, String apiName) {
                L.e(LOG_TAG2, "getTime onFailure code = " + bizResponse.getErrorCode() + ", msg = " +
                        bizResponse.getErrorMsg());
                logInfo("getTime onFailure code = " + bizResponse.getErrorCode() + ", msg = " +
                        bizResponse.getErrorMsg());
            }

            @Override
            public void onSuccess(BusinessResponse bizResponse, Long result, String apiName) {
                logInfo("update Time = " + result);
                // The server result is taken as seconds and ×1000 gives milliseconds, e.g. 5
                // becomes 5000; 32785 selects the millisecond-text format and 32786 the
                // calendar-field format.
                if (subType == 32785) {
                    syncTimeMillis(BleControllerV1.this, result * 1000);
                } else if (subType == 32786) {
                    syncTimeDate(BleControllerV1.this, result * 1000);
                }
            }
        });
    }

    /**
     * Payload for extended type 129: the millisecond timestamp as 13 decimal UTF-8 digits,
     * followed by the time-zone offset bytes.
     */
    private void sendMillisTime(long message) {
        String unixTS = String.valueOf(message);
        StringBuilder utfTime = new StringBuilder(unixTS);
        // Shorter numbers are zero-padded on the left to 13 digits, e.g. 999 becomes
        // "0000000000999"; longer strings are left as they are.
        int pad = unixTS.length();
        for (int i = pad; i < 13; i++) {
            utfTime.insert(0, "0");
        }
        byte[] utf8 = ByteUtils.encodeUtf8(utfTime.toString());

        /* timezone */
        byte[] tz = ByteUtils3.toShortBytes(TimeZoneUtils.getTimeZoneOffsetHours());

        byte[] time = ByteUtils2.concatBytes(utf8, tz);

        List<RequestPackage> time_request = BLEJniLib.getInstance().generateExtRequest(129, time);
        sendPackagesNormal(time_request);
    }

    /**
     * Payload for extended type 130: seven one-byte calendar fields in the default time zone,
     * followed by the time-zone offset bytes.
     */
    private void sendDateTime(long message) {

        /* time,7 bytes*/
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(message);
        // The year is stored as an offset from 2000, so year 2000+n is sent as n.
        int year = calendar.get(Calendar.YEAR) - 2000;
        // Calendar.MONTH is 0-based, so January (0) is sent as 1.
        int month = calendar.get(Calendar.MONTH) + 1;  //month is from 0, add 1
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);
        int second = calendar.get(Calendar.SECOND);
        // Calendar.DAY_OF_WEEK runs 1 (Sunday) to 7 (Saturday), so the byte is 0 for Sunday
        // through 6 for Saturday.
        int week = calendar.get(Calendar.DAY_OF_WEEK) - 1;
        byte[] timeArray = new byte[7];
        timeArray[0] = (byte) year;
        timeArray[1] = (byte) month;
        timeArray[2] = (byte) day;
        timeArray[3] = (byte) hour;
        timeArray[4] = (byte) minute;
        timeArray[5] = (byte) second;
        timeArray[6] = (byte) week;

        /* timezone */
        byte[] tz = ByteUtils3.toShortBytes(TimeZoneUtils.getTimeZoneOffsetHours());

        byte[] time = ByteUtils2.concatBytes(timeArray, tz);

        List<RequestPackage> time_request = BLEJniLib.getInstance().generateExtRequest(130, time);
        sendPackagesNormal(time_request);
    }

    /**
     * Returns null until both the login key and the device random are known; every caller that
     * sends it or decrypts with it depends on that state.
     */
    private byte[] buildSessionKey() {
        if (TextUtils.isEmpty(pairBean.loginKey) ||
                pairBean.srand == null) {
            return null;
        }
        byte[] loginKey = pairBean.loginKey.getBytes();
        byte[] arrayRand = pairBean.srand;

        // The random comes first and the login key bytes follow, e.g. a 6-byte random and a
        // 16-byte key give 22 bytes with the random in bytes 0 to 5.
        byte[] allData = new byte[loginKey.length + arrayRand.length];
        System.arraycopy(arrayRand, 0, allData, 0,
                arrayRand.length);
        System.arraycopy(loginKey, 0, allData, arrayRand.length,
                loginKey.length);
        // BLEJniLib writes the derived key into this 16-byte buffer.
        byte[] sessionKey = new byte[16];
        BLEJniLib.madeSessionKey(allData, 12, sessionKey);

        return sessionKey;
    }

    /**
     * Maps a missing session key to an empty array so callers never get null; the version argument
     * is ignored.
     */
    @Override
    public byte[] getSecretKey(int bleProtocolVersion) {
        // bleProtocolVersion no use
        byte[] sessionKey = buildSessionKey();
        return sessionKey == null ? new byte[0] : sessionKey;
    }

    /**
     * Static entry that lets helpers such as OtaCallback push the next first-format chunk without
     * calling the private method.
     */
    public static void pumpOtaV1Data(BleControllerV1 weak) {
        weak.sendOtaV1Data();
    }

    public static void syncTimeMillis(BleControllerV1 weak, long message) {
        weak.sendMillisTime(message);
    }

    public static void syncTimeDate(BleControllerV1 weak, long message) {
        weak.sendDateTime(message);
    }

    /**
     * Handles only the upgrade-start (302) and file-load-failure (303) messages itself; all others
     * go to the base class, and handled ones return false.
     */
    @Override
    public boolean handleMessage(Message msg) {
        L.i(LOG_TAG2, "handleMessage: msg " + msg.what);
        switch (msg.what) {
            case 302:
                // arg1 tells which format's file finished loading, matching the 1 and 3 passed to
                // loadFile and loadFileAsync; any other value aborts with BLE_OTA_UNKNOWN.
                if (msg.arg1 == 1) {
                    otaStartTime = otaV1Helper.getFileLength();
                    sendOtaV1Data();
                } else if (msg.arg1 == 3) {
                    otaStartTime = otaV2Helper.getFileSize();
                    sendOta2FileInfo();
                } else {
                    otaErrorCode = "BLE_OTA_UNKNOWN";
                    handler.sendEmptyMessage(304);
                }
                break;
            //OTA file load failed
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
     * First step of configuration; the device-info reply arrives as a BLEDevInfoBean and is
     * handled under reply type 0.
     */
    @Override
    public void onConfigStart() {
        //request device info
        byte[] data = BLEJniLib.getInstance().getDeviceInfoRequest();
        XRequest request = new XRequest(data, new CompletionCallback() {
            @Override
            public void onSuccess() {
                L.d(LOG_TAG2, "onCommandSuccess: ");
            }

            @Override
            public void onError(Exception exception) {
                L.e(LOG_TAG2, "onError: " + exception.getMessage());

            }
        });
        sendRequest(request);
    }

    /**
     * Unconfigured devices first get the login key set (reply type 5 then triggers pairing), while
     * configured ones pair right away.
     */
    @Override
    public void onActivateStart() {
        if (pairBean.isNoConfig()) {
            List<RequestPackage> pwdRequest = BLEJniLib.getInstance().getSetPasswordRequest(pairBean.loginKey);
            sendPackagesNormal(pwdRequest);
        } else {
            sendPairRequest();
        }
    }

    /**
     * Asks the device for its current status once setup completes; answers arrive through
     * onFrameReceived like any other report.
     */
    @Override
    public void onFinish() {
        sendPackagesNormal(BLEJniLib.getInstance().getDeviceStatusQuery());
    }

    /**
     * Sends the upgrade request; the device's reply type 12 chooses the format and starts loading
     * the file.
     */
    @Override
    public void onOtaStart() {
        OtaStatHelper.getInstance().startConfigStat(pairBean.devId, "ble_ota_v1");
        logError("request OTA");
        List<RequestPackage> upgradeRequest = BLEJniLib.getInstance().getUpgradeRequest();
        sendPackages(upgradeRequest, true);
    }

    /**
     * Helpers are replaced only when no upgrade is running, so a repeated call mid-transfer keeps
     * the current file and progress.
     */
    @Override
    public void startUpgrade(String fileId, int version, String selectBestFlag, OnBleUpgradeListener listener) {
        if (!isOtaInProgress()) {
            this.otaV1Helper = new BleUpgradeDataModel(handler, fileId);
            this.otaV2Helper = new BleOtaUpgradeDataModel(handler, fileId);
        }
        super.startUpgrade(version, selectBestFlag, listener);
    }

    /**
     * Parses each notification and dispatches on reply type: first the bean class sets type and
     * normalRet (a status or sub type, -1 when absent), then the switch acts on them.
     */
    @Override
    public void onFrameReceived(UUID serviceUuid, UUID characteristicUuid, byte[] bytes) {
        // Data-channel frames skip the parser entirely.
        if (BleUuids.CHAR_2B24.equals(characteristicUuid)) {
            // data channel notification
            dataChannel.onNotificationReceived(bytes);
            return;
        }
        L.d(LOG_TAG2, "onCharacteristicChanged.... bytes " + ByteHexFormatter.toHexString(bytes));
        logInfo("receive:[" + ByteHexFormatter.toHexString(bytes) + "]");
        Object ret = BLEJniLib.getInstance().parseReceived(bytes, parseBuffer);
        // A null result means the frame is only part of a message, and parseBuffer keeps it until
        // the rest arrives.
        if (ret == null) {
            L.i(LOG_TAG2, "onNotificationReceived: wait for next package");
            return;
        }
        L.i(LOG_TAG2, "onCharacteristicChanged  .... ret " + ret.toString());
        logInfo("Parse:[" + ret.toString() + "]，localKey = [***]");

        int type = -1, normalRet = -1;

        /*
         *  Handle tag message respectively
         */
        boolean isDevInfo = false;
        // isDevInfo separates a real device-info bean from other beans that report type 0, so case
        // 0 acts only on this one.
        if (ret instanceof BLEDevInfoBean) {
            isDevInfo = true;
            type = 0;
        } else if (ret instanceof NormalResponseBean) {
            NormalResponseBean normalResponseBean = ((NormalResponseBean) ret);
            type = normalResponseBean.getType();
            normalRet = normalResponseBean.getData();
        } else if (ret instanceof ExtTypeResponseBean) {
            ExtTypeResponseBean normalResponseBean = ((ExtTypeResponseBean) ret);
            type = normalResponseBean.type;
            normalRet = normalResponseBean.subType;
        } else if (ret instanceof TimeDpResponseBean) {
            TimeDpResponseBean normalResponseBean = ((TimeDpResponseBean) ret);
            type = normalResponseBean.type;
            normalRet = normalResponseBean.subType;
        } else if (ret instanceof BLEDpResponseBean) {
            BLEDpResponseBean BLEDpResponseBean = (BLEDpResponseBean) ret;
            type = BLEDpResponseBean.getType();
        } else if (ret instanceof NormalResponseSecretBean) {
            NormalResponseSecretBean normalResponseSecretBean = (NormalResponseSecretBean) ret;
            // The payload is decrypted with the session key and the resulting text parsed as the
            // status; empty text gives -1.
            type = normalResponseSecretBean.getType();
            //decode
            String decrypt = BleCryptoUtil.decryptToString(normalResponseSecretBean.getData(), buildSessionKey(), false);
            if (TextUtils.isEmpty(decrypt)) {
                normalRet = -1;
            } else {
                normalRet = Integer.parseInt(decrypt);
            }
        } else if (ret instanceof BLEOtaBean) {
            BLEOtaBean BLEOtaBean = (BLEOtaBean) ret;
            L.d(LOG_TAG2, "notify BLEOtaBean   .... status " + BLEOtaBean.getStatus());
            logError("notify BLEOtaBean   .... status " + BLEOtaBean.getStatus());
            int status = BLEOtaBean.getStatus();
            // First-format upgrade result: status 0 posts 305, and any other status records
            // BLE_OTA_RESULT_FAIL and posts 304.
            switch (status) {
                //升级完毕
                case 0:
                    logError("[upload][SUCCESS] upgrade success!");
                    handler.sendEmptyMessage(305);
                    break;
                //升级失败
                case 1:
                    //升级失败
                    logError("[upload][ERROR] upgrade fail");
                    otaErrorCode = "BLE_OTA_RESULT_FAIL";
                    handler.sendEmptyMessage(304);
                    break;
                default:
                    logError("[upload][ERROR] upgrade fail unknown");
                    otaErrorCode = "BLE_OTA_RESULT_FAIL";
                    handler.sendEmptyMessage(304);
            }
            // Returns early because this bean carries no type for the switch below.
            return;
        } else if (ret instanceof OTA2AccessBean) {
            OTA2AccessBean OTA2AccessBean = (OTA2AccessBean) ret;
            type = OTA2AccessBean.getType();
            normalRet = OTA2AccessBean.getStatus();
        } else if (ret instanceof OTA2IndexBean) {
            OTA2IndexBean OTA2IndexBean = (OTA2IndexBean) ret;
            type = OTA2IndexBean.getType();
            normalRet = OTA2IndexBean.getStatus();
        }
        L.d(LOG_TAG2, "type  " + type + "  normalRet " + normalRet);
        switch (type) {
            case 0:
                L.d(LOG_TAG2, "type  FRA_QRY_DEV_INFO_RESP " + type + "  normalRet " + normalRet);
                // Stores the random that buildSessionKey needs, then posts 102 for an unconfigured
                // device or 117 otherwise.
                if (isDevInfo) {
                    BLEDevInfoBean BLEDevInfoBean = (BLEDevInfoBean) ret;
                    super.pairBean.dv = BLEDevInfoBean.getDeviceVersionString();
                    super.pairBean.pv = BLEDevInfoBean.getProtocalVersionString();
                    super.pairBean.srand = BLEDevInfoBean.getRandom();
                    super.pairBean.authKey = BLEDevInfoBean.getAuthKeyString();
                    if (pairBean.isNoConfig()) {
                        handler.sendEmptyMessage(102);
                    } else {
                        handler.sendEmptyMessage(117);
                    }
                }
                break;
            case 5:
                L.d(LOG_TAG2, "type  FRM_PWD_SET_RESP " + type + "  normalRet " + normalRet);
                // A successful password set leads straight to pairing; any other status posts 115.
                if (normalRet == 0) {
                    sendPairRequest();
                } else {
                    handler.sendEmptyMessage(115);
                    logInfo("[ERROR] login key set error, ret = " + normalRet);
                }
                break;
            case 1:
                L.d(LOG_TAG2, "type  PAIR_RESP " + type + "  normalRet " + normalRet);
                // Pairing success marks pairBean as paired and gives the data channel its address
                // and device id before 108 is posted; failure posts 107.
                if (normalRet == 0) {
                    pairBean.isPaired = true;
                    dataChannel.setUuid(pairBean.address, pairBean.devId);
                    handler.sendEmptyMessage(108);
                    logInfo("[SUCCESS] pair success ");
                } else {
                    handler.sendEmptyMessage(107);
                    logInfo("[ERROR] pair error, ret = " + normalRet);
                }
                break;
            case 2:
                if (normalRet == 0) {
                    L.d(LOG_TAG2, "cmd send success ");
                }
                break;
            case 3:
                // Type 3 reports update the data-point cache and are acknowledged, while type 4
                // below updates it without an ack.
                if (ret instanceof BLEDpResponseBean) {
                    BLEDpResponseBean BLEDpResponseBean = (BLEDpResponseBean) ret;
                    dpCache.updateDpStatus(-1, 0, 0, BLEDpResponseBean, false);
                }
                sendReplayAckRequest();
                break;
            case 4:
                if (ret instanceof BLEDpResponseBean) {
                    BLEDpResponseBean BLEDpResponseBean = (BLEDpResponseBean) ret;
                    dpCache.updateDpStatus(-1, 0, 0, BLEDpResponseBean, false);
                }
                break;
            case 6:
                handler.sendEmptyMessage(112);
                break;
            // Status 0 means the device accepted the upgrade, and its version picks the format;
            // any other status aborts with BLE_OTA_DEVICE_STATE_FAIL.
            case 12:  //upgrade request reply
                if (normalRet == 0) {
                    NormalResponseBean normalResponseBean = (NormalResponseBean) ret;
                    int OtaVersion = normalResponseBean.getVersion();
                    logError("[start][WARNING] upgrade start ,OTA version = " + OtaVersion);
                    L.d(LOG_TAG2, "[start][WARNING] upgrade start ,OTA version = " + OtaVersion);
                    // Version 3 uses the second format, with the device's maximum as the package
                    // size, so setPackageSize must run before the file is loaded and split.
                    if (OtaVersion == 3) {
                        OtaStatHelper.getInstance().startConfigStat(pairBean.devId, "ble_ota_v1_pro");
                        this.otaVersion = 3;
                        otaV2Helper.setPackageSize(normalResponseBean.getMaximum());
                        otaV2Helper.loadFileAsync(3);
                        logError("[start][WARNING] upgrade start OTA 2.0 function, maximun = " +
                                normalResponseBean.getMaximum());
                    } else {
                        OtaStatHelper.getInstance().startConfigStat(pairBean.devId, "ble_ota_v1");
                        otaVersion = 1;
                        logError("[start][WARNING] upgrade start OTA 1.0 function");
                        // Any version other than 3 falls back to the first format, loaded with
                        // loadFile(1).
                        otaV1Helper.loadFile(1);
                    }

                } else {
                    logError("[start][ERROR] upgrade reject. ret = " + String.valueOf(normalRet));
                    otaErrorCode = "BLE_OTA_DEVICE_STATE_FAIL";
                    handler.sendEmptyMessage(304);
                }
                break;
            case 13: //Ota 2.0 file信息
                // The cast is safe here only because type 13 is produced by the OTA2AccessBean
                // branch.
                if (normalRet == 0) {
                    logError("[start] ota 2.0 file info check normal");
                    sendOta2FileOffset((OTA2AccessBean) ret);
                } else {
                    logError("[start]【ERROR】 ota 2.0 file info check error ret = " + normalRet);
                    otaErrorCode = "BLE_OTA_DEVICE_FILE_CHECK_FAIL";
                    handler.sendEmptyMessage(304);
                }
                break;
            case 11: //Ota 2.0 offset index
                // The device's offset is stored before the first data package is pulled, so the
                // transfer resumes from that index.
                if (normalRet == 0) {
                    OTA2IndexBean otabean = (OTA2IndexBean) ret;
                    logError("[start] ota 2.0  offset =  " + otabean.getIndex());
                    otaV2Helper.setOffsetIndex4(otabean.getIndex());
                    sendOta2FileData();
                } else {
                    logError("[start][ERROR] ota 2.0 upgrade can't update for index check error ");
                    otaErrorCode = "BLE_OTA_OFFSET_INDEX_FAIL";
                    handler.sendEmptyMessage(304);
                }
                break;
            case 14: //Ota 2.0 checksum result
                // Each successful check pulls the next package; one failed check aborts the whole
                // upgrade with BLE_OTA_ACK_FAIL.
                if (normalRet == 0) {
                    L.i(LOG_TAG2, "onNotificationReceived: check normal start Next");
                    logError("[upload] onNotificationReceived: check normal ");
                    sendOta2FileData();
                } else {
                    logError("[start][ERROR] send ota check data error! ");
                    otaErrorCode = "BLE_OTA_ACK_FAIL";
                    handler.sendEmptyMessage(304);
                }
                break;
            case 15:
                // The device's final verdict on a second-format upgrade: 0 posts 305, anything
                // else posts 304.
                if (normalRet == 0) {
                    logError("[upload] ota 2.0 mcu result success");
                    handler.sendEmptyMessage(305);
                } else {
                    logError("[upload][ERROR] ota 2.0 mcu result error ");
                    otaErrorCode = "BLE_OTA_RESULT_FAIL";
                    handler.sendEmptyMessage(304);
                }
                break;
            // normalRet holds the sub type here: 129 and 130 start time sync in the matching
            // format, 132 opens the data channel with no listener, and 133 is a timed data-point
            // report.
            case 10: // extended type, sub type in normalRet
                if (normalRet == 129) {
                    requestTimeSync(32785);
                } else if (normalRet == 130) {
                    requestTimeSync(32786);
                } else if (normalRet == 132) {
                    dataChannel.openDataChannel(null);
                } else if (normalRet == 133) {

                    // Only TimeDpResponseBean carries the timed payload; a 133 sub type from
                    // another bean is ignored.
                    if (ret instanceof TimeDpResponseBean) {
                        TimeDpResponseBean normalResponseBean = ((TimeDpResponseBean) ret);
                        int dpTime = normalResponseBean.dpTime;
                        BLEDpResponseBean BLEDpResponseBean = normalResponseBean.dpResponseBean;
                        // The dp time goes into the cache update, and the device is always
                        // answered, with a flag that tells whether the payload was parsed.
                        if (BLEDpResponseBean != null) {
                            dpCache.updateDpStatus(-1, 0, dpTime, BLEDpResponseBean, false);
                            sendExtFlagRequest(true);
                        } else {
                            sendExtFlagRequest(false);
                            //ignore, wrong dp message
                        }
                    }
                } else {
                    L.e(LOG_TAG2, "onNotificationReceived: unhandled subtype  = " + normalRet);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void addDataChannelListener(DataChannelListener listener) {
        // Opening the data channel with the caller's listener; sub type 132 opens it with null
        // instead.
        dataChannel.openDataChannel(listener);
    }

    @Override
    public void unbind(IResultCallback callback) {
        // Unbinding goes through the same path as the factory reset.
        resetFactory(callback);
    }

    /**
     * Sends the unbind packets; CommandCallback reports the result to the caller, and unbind uses
     * this same path.
     */
    @Override
    public void resetFactory(final IResultCallback iResultCallback) {
        List<RequestPackage> unbindDeviceRequest = BLEJniLib.getInstance().getUnbindDeviceRequest();
        XRequest request = new XRequest(PackageListUtils.toByteArrays(unbindDeviceRequest), new CommandCallback(this, iResultCallback));
        sendRequest(request);
    }

    /**
     * Sends data points to the device; callback must not be null because it is called directly on
     * every path.
     */
    @Override
    public void sendCommand(String devId, String dps, final IResultCallback callback) {
        L.d(LOG_TAG2, "sendDps() called with: devId = [" + devId + "], dps = [" + dps + "], iControlCallback = [" + callback + "]");
        logInfo("[1.0publish] dps = " + dps);
        // Commands are rejected during an upgrade so they do not mix with the OTA stream.
        if (isOtaInProgress()) {
            callback.onError("error", "now is upgrade ota");
            L.e(LOG_TAG2, "now is upgrade ota");
            logInfo("[send][error]now is upgrade ota");
            return;
        }

        DpPackageEncoder.DpEncodeResult result = DpPackageEncoder.encodeDpsWithType(0, devId, dps);
        // Rejects input the encoder could not turn into at least one data point, before anything
        // is sent.
        if (result.dpIds == null || result.dpTypes == null || result.dpValues == null || result.dpIds.size() == 0) {
            L.e(LOG_TAG2, "sendDps dpIdList is empty");
            logInfo("[1.0publish]no dps or dps is invalid");
            callback.onError("error", "no dps or dps is invalid");
            return;
        }

        // Splits each encoded value into parallel data and length arrays, indexed the same way as
        // the id and type lists.
        byte[][] rawDps = new byte[result.dpValues.size()][];
        int[] rawLen = new int[result.dpValues.size()];
        for (int i = 0; i < result.dpValues.size(); i++) {
            rawDps[i] = result.dpValues.get(i).getData();
            rawLen[i] = result.dpValues.get(i).getLen();
        }

        // Packets are built with the session key, so pairing must have completed or the key is
        // null.
        List<RequestPackage> dpListReq = BLEJniLib.getInstance()
                .getDpsCommandList(PackageListUtils.toIntArray(result.dpIds),
                        PackageListUtils.toIntArray(result.dpTypes),
                        rawLen, rawDps, buildSessionKey());
        // Unlike sendPackages, this forwards the write result to the caller's callback.
        XRequest request = new XRequest(PackageListUtils.toByteArrays(dpListReq),
                new CompletionCallback() {
                    @Override
                    public void onSuccess() {
                        L.d(LOG_TAG2, "onCommandSuccess: ");
                        callback.onSuccess();
                    }

                    @Override
                    public void onError(Exception exception) {
                        L.e(LOG_TAG2, "onError: " + exception.getMessage());
                        callback.onError("error", exception.getMessage());
                    }
                });

        sendRequest(request);

        lastActiveTime = System.currentTimeMillis();
    }

    /**
     * Reports progress from the helper of the active format, so startUpgrade must have created the
     * helpers first.
     */
    @Override
    public int getUpgradeMode() {
        return otaVersion == 3 ? otaV2Helper.getProgress() :
                otaV1Helper.getProgress();
    }

    /**
     * Raw data is not supported here; a non-null callback always gets an error.
     */
    @Override
    public void sendRawData(byte[] bytes, IResultCallback callback) {
        if (callback != null) {
            callback.onError("error", "not support");
        }
    }

    /**
     * Only the data channel is stopped; the connection and request queue are left alone.
     */
    @Override
    public void close() {
        dataChannel.stop();
    }
}
