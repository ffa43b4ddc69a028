/*
 * Runs one bulk data transfer from a BLE device to the server. openDataChannel writes the start
 * command, and then each device notification drives a state machine through
 * onNotificationReceived: 0x04 frames collect fragments of one package, 0x05 checks that package
 * and acknowledges it, and 0x07 checks the whole merged stream. For protocol version 1, packages
 * are parsed as they arrive, and the collected dps are uploaded on 0x07 or after 10 s without a
 * new package. For other versions, the full stream is parsed on a background executor. Either way
 * the results are uploaded in batches of at most 100. A main-looper Handler holds both timers, and
 * isRunning refuses a second open until notifyError or notifySuccess clears it.
 */
package com.tuya.sdk.ble.core.channel;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.tuya.sdk.ble.BusinessLog;
import com.tuya.sdk.ble.core.bean.DataParseBean;
import com.tuya.sdk.ble.core.business.BLEBusiness;
import com.tuya.sdk.ble.core.connect.TuyaUUIDs;
import com.tuya.sdk.ble.core.manager.BLEToolManager;
import com.tuya.sdk.ble.core.utils.ByteUtil;
import com.tuya.sdk.ble.core.utils.ByteUtils;
import com.tuya.sdk.ble.core.utils.CRC32Utils;
import com.tuya.sdk.ble.core.utils.DataParser;
import com.tuya.sdk.blelib.connect.response.BleWriteResponse;
import com.tuya.smart.android.ble.api.DataChannelListener;
import com.tuya.smart.android.common.task.TuyaExecutor;
import com.tuya.smart.android.common.utils.L;
import com.tuya.smart.android.network.Business;
import com.tuya.smart.android.network.http.BusinessResponse;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class ChannelController {

    private static final String TAG = "tyble_ChannelController";

    /**
     * Package index from the latest 0x04 header frame, compared against the index carried in the
     * following 0x05 frame.
     */
    private int mIndex;
    /**
     * Set by openDataChannel and cleared only by notifyError or notifySuccess; it guards nothing
     * but the open call.
     */
    private AtomicBoolean isRunning = new AtomicBoolean(false);
    /**
     * Fragments of the package currently being received, cleared by each header frame and after
     * each accepted package.
     */
    private List<byte[]> perPackage = new ArrayList<>();
    /**
     * Packages that passed their per-package check, in arrival order; parseCode07 merges them for
     * the length and CRC check of the whole stream.
     */
    private List<byte[]> allPackages = new ArrayList<>();
    private ChannelDataCache dataCache;
    private DataChannelListener dataChannelListener;
    /**
     * For version 1, parsed from the first stored package; the dps parsed from later packages are
     * appended to its batchDps.
     */
    private DataParseBean describeBean;
    private BLEBusiness mBLEBusiness;
    private String mAddress;
    /**
     * Fails the transfer after 20 s without any notification, because every received frame
     * reschedules it.
     */
    private static final long TIME_OUT = 20 * 1000;
    //超时自动保存退出
    private static final long TIME_OUT_UPLOAD = 10 * 1000;

    //设备返回的协议版本号
    private int version = 0;

    /**
     * Reset on each open, so uploadToServerV1 proceeds at most once per transfer even if both the
     * 0x07 frame and the upload timer reach it.
     */
    private boolean isUploadingV1 = false;

    /**
     * Both timeout runnables run here, and parse results are posted back here, so listener
     * callbacks and uploads start on the main thread.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());

    private Runnable timeOutRunnable = new Runnable() {
        @Override
        public void run() {
            notifyError(V2GattCode.ERROR_BLE_TIME_OUT, "time out");
        }
    };

    private Runnable timeOutUploadRunnable = new Runnable() {
        @Override
        public void run() {
            // Reached when no 0x05 package has arrived for 10 s during a version 1 transfer, so
            // the data parsed so far is uploaded without waiting for 0x07.
            uploadToServerV1();
        }
    };

    public ChannelController() {
        mBLEBusiness = new BLEBusiness();
        dataCache = new ChannelDataCache();
    }

    /**
     * Must be called before openDataChannel, which fails at once on an empty address; the device
     * id stored in dataCache is what uploads report under.
     */
    public void setInfo(String address, String devId) {
        mAddress = address;
        dataCache.setInfo(devId, address);
    }

    /**
     * Dispatches on the unsigned first byte; for example, a frame starting with 0x05 goes to
     * parseCode05. Types not listed only restart the timeout.
     */
    public void onNotificationReceived(byte[] value) {
        L.d(TAG, "onNotificationReceived() value = [" + DataParser.bytesToString(value) + "]");
        if (value == null || value.length == 0) {
            return;
        }

        int type = value[0] & 0xff;
        // Any non-empty frame restarts the 20 s timer, so the timeout measures silence between
        // frames rather than total transfer time.
        mHandler.removeCallbacks(timeOutRunnable);
        mHandler.postDelayed(timeOutRunnable, TIME_OUT);

        if (type == 0x01) {
            parseCode01(value);
        } else if (type == 0x04) {
            parseCode04(value);
        } else if (type == 0x05) {
            parseCode05(value);
        } else if (type == 0x07) {
            // Clears every pending callback, including the 10 s upload timer, so the final check
            // decides the outcome alone.
            mHandler.removeCallbacksAndMessages(null);
            parseCode07(value);
        } else if (type == 0x0A) {
            // 0x0A is handled as the device's answer to the stop command written by
            // closeDataChannel.
            notifySuccess("stop success");
        }
    }

    /**
     * Removing all callbacks first stops a pending timeout or upload timer from producing a second
     * result after this one.
     */
    private void notifyError(int code, String msg) {
        mHandler.removeCallbacksAndMessages(null);
        isRunning.set(false);
        if (dataChannelListener != null) {
            dataChannelListener.onFail(code, msg);
        }
    }

    private void notifySuccess(String msg) {
        mHandler.removeCallbacksAndMessages(null);
        isRunning.set(false);
        if (dataChannelListener != null) {
            dataChannelListener.onSuccess(msg);
        }
    }

    public void openDataChannel(DataChannelListener dataChannelListener) {
        saveBatchData("openDataChannel  =");
        if (TextUtils.isEmpty(mAddress)) {
            if (dataChannelListener != null) {
                dataChannelListener.onFail(V2GattCode.ERROR_BLE_ERROR, "ERROR_BLE_ERROR");
            }
            saveBatchData("check uuid error  ERROR_BLE_ERROR");
            return;
        }
        // A second call while a transfer runs fails without replacing the stored listener, so the
        // first caller still gets its result.
        if (isRunning.get()) {
            L.d(TAG, "openDataChannel: already in transform data,please wait");
            if (dataChannelListener != null) {
                dataChannelListener.onFail(V2GattCode.ERROR_BLE_ERROR, "already in transform data,please wait");
            }
            return;
        }

        // State is armed and reset before the start command is written, so a write failure
        // reported by sendChannelData finds isRunning set and ends the transfer.
        isRunning.set(true);
        mHandler.postDelayed(timeOutRunnable, TIME_OUT);

        this.dataChannelListener = dataChannelListener;
        this.allPackages.clear();
        this.perPackage.clear();
        this.isUploadingV1 = false;
        sendChannelData(ChannelCode.applyDeviceStart());
    }

    public void closeDataChannel() {
        sendChannelData(ChannelCode.applyDeviceStop());
    }

    private void sendChannelData(final byte[] data) {
        L.d(TAG, "sendData... " + DataParser.bytesToString(data));
        saveBatchData("sendData: " + DataParser.bytesToString(data));
        // The write is asynchronous; a nonzero response code fails the whole transfer, including
        // for acknowledgement frames.
        BLEToolManager.getInstance().getTool().write(mAddress, TuyaUUIDs.DC_WRITE_SERVICE, TuyaUUIDs.DC_WRITE_CHARACTER_UUID, data, new BleWriteResponse() {
            @Override
            public void onResponse(int code) {
                // 数据通道指令失败进行error回调
                if (code != 0) {
                    notifyError(V2GattCode.ERROR_BLE_ERROR, "ERROR_BLE_ERROR");
                    saveBatchData("[ERROR] command send FAIL code =  " + code);
                }
            }
        });
    }

    /**
     * 设备返回进入数据传输状态指令
     */
    private void parseCode01(byte[] value) {
        // Frames that are not exactly 5 bytes are ignored, and version then keeps its value from
        // an earlier transfer.
        if (value.length != 5) {
            return;
        }
        // Byte 1 is the protocol version and byte 2 the result: 0 continues, 1 ends successfully
        // with no data, 2 fails as busy, and other values are ignored.
        version = value[1] & 0xff;
        int responseValue = value[2] & 0xff;
        if (responseValue == 0) {

            saveBatchData("[Code01]receive: " + DataParser.bytesToString(value) + ", normal start transform data");
        } else if (responseValue == 1) {

            saveBatchData("[Code01]receive: " + DataParser.bytesToString(value) + ", WARNING!!! no more data");
            notifySuccess("no more data");
        } else if (responseValue == 2) {

            saveBatchData("[Code01]receive: " + DataParser.bytesToString(value) + ", WARNING!!!ERROR_BLE_BUSY");
            notifyError(V2GattCode.ERROR_BLE_BUSY, "ERROR_BLE_BUSY");
        }
    }

    private void parseCode04(byte[] value) {
        // 20字节且带有 55 AA 5A A5 标记的是大包头，携带包序号
        if (value.length == 20
                && val(value[1]) == 0x55
                && val(value[2]) == 0xAA
                && val(value[3]) == 0x5A
                && val(value[4]) == 0xA5
        ) {
            // Big-endian index from bytes 5 and 6; for example, 0x00 0x03 gives 3.
            mIndex = (value[5] & 0xff) << 8 | value[6] & 0xff;
            L.d(TAG, "parseCode04() called package index = [" + mIndex + "]");

            perPackage.clear();
            saveBatchData("[Code04] called package index = [" + mIndex +"]");
            return;
        }
        // Any non-header 0x04 frame is a data fragment; the slice that ByteUtils.get takes at
        // offset 1 is appended.
        perPackage.add(ByteUtils.get(value, 1));
        L.d(TAG, "parseCode04() index = [" + mIndex + "],dataList size  = [" + perPackage.size() + "]");
    }

    private void parseCode05(byte[] value) {
        byte[] values = ByteUtil.mergeByteList(perPackage);
        int check = checkPerBigPackageData(values, value);
        // On a failed check, the nonzero code is sent back and the fragments stay in perPackage,
        // and nothing is added to allPackages.
        if (check != 0) {
            sendChannelData(ChannelCode.checkPerPackageResult(check));
            return;
        }
        if (version == 1) {
            // The first stored package in version 1 is the header describing the dps; every later
            // one is data decoded with that header's time dp id and dp descriptions.
            if (allPackages.size() == 0) {
                DataParseBean describeBean = DpDataParser.parseHead(mAddress, values);
                if (describeBean == null) {
                    // A parse failure only changes the acknowledgement code to 3; the package is
                    // still appended to allPackages below.
                    check = 3;
                } else {
                    this.describeBean = describeBean;
                }
            } else {
                if (describeBean == null) {
                    check = 3;
                } else {
                    List<DataParseBean.BatchDps> result = DpDataParser.parseDataBean(mAddress, values, describeBean.timeDpId, describeBean.dpDesList);
                    if (result != null) {
                        if (describeBean.batchDps == null) {
                            describeBean.batchDps = new ArrayList<>();
                        }
                        describeBean.batchDps.addAll(result);
                    } else {
                        check = 3;
                    }
                }
            }
        }
        allPackages.add(values);
        perPackage.clear();
        L.i(TAG, "parseCode05:  check = " + check);
        saveBatchData("[Code05]  check = " + check + ";(0x00->success；0x01->index error；0x02->length error)");
        sendChannelData(ChannelCode.checkPerPackageResult(check));
        // Each accepted package restarts the 10 s upload timer for version 1, so the upload fires
        // only after packages stop arriving.
        mHandler.removeCallbacks(timeOutUploadRunnable);
        if (version == 1) {
            mHandler.postDelayed(timeOutUploadRunnable, TIME_OUT_UPLOAD);
        }

    }

    private int checkPerBigPackageData(byte[] values, byte[] value) {
        // The 9-byte frame carries a 2-byte index, a 2-byte length and a 4-byte CRC, all
        // big-endian; frames of any other length pass unchecked with 0. For example, bytes 00 03
        // 00 40 require mIndex 3 and 64 merged bytes before the CRC is compared.
        if (value.length == 9) {
            int index = val(value[1]) << 8 | val(value[2]);
            int length = val(value[3]) << 8 | val(value[4]);
            final int crc = val(value[5]) << 24 | val(value[6]) << 16 | val(value[7]) << 8 | val(value[8]);
            if (index != mIndex) {
                L.e(TAG, "parseCode05 checkData: index error");
                return 0x01;
            }
            if (length != values.length) {
                L.e(TAG, "parseCode05 checkData: lenght error");
                return 0x02;
            }

            L.i(TAG, "parseCode05: crc = " + crc + ",  crc32 = " + CRC32Utils.getCrc(values) + ",length = " + values.length
                    + ", crc32 = " + ByteUtil.crc32(values));
            if (crc != CRC32Utils.getCrc(values)) {
                return 0x03;
            }
        }
        return 0x00;
    }


    private void parseCode07(byte[] value) {
        // Starts at 0x01 so that a frame not 9 bytes long is reported as a length error.
        int check = 0x01;
        byte[] allBytes = ByteUtil.mergeByteList(allPackages);
        if (value.length == 9) {
            // Unlike the per-package frame, the total length here uses 4 bytes, so the stream is
            // not capped at 65535 bytes.
            int length = (val(value[1]) << 24 | val(value[2]) << 16 | val(value[3]) << 8 | val(value[4]));
            int crc = (val(value[5]) << 24 | val(value[6]) << 16 | val(value[7]) << 8 | val(value[8]));
            L.i(TAG, "parseCode07:  crc = " + crc + "，calc crc = " + (CRC32Utils.getCrc(allBytes)) + "， length= " + length);
            if (allBytes.length == length) {
                if (crc == CRC32Utils.getCrc(allBytes)) {
                    check = 0x00;
                } else {
                    check = 0x02;
                }
            } else {
                check = 0x01;
            }
        }
        L.i(TAG, "parseCode07:  check = " + check);
        saveBatchData("[Code07] all data  check = " + check + "（0x00->success 0x01->length error 0x02->crc error）");

        // The acknowledgement goes out before the local outcome is decided, whatever the check
        // result.
        sendChannelData(ChannelCode.checkPackageResult(check));


        if (version == 1) {
            // Version 1 uploads the dps already parsed per package, whatever the check result.
            uploadToServerV1();
            return;
        }

        if (check == 0) {
            parseBytes(allBytes);
        } else {
            notifyError(V2GattCode.ERROR_DATA_CHECK, "ERROR_DATA_CHECK");
        }
    }

    private void uploadToServerV1() {
        // Cancels the upload timeout, and the flag makes this method run only once per transfer.
        mHandler.removeCallbacksAndMessages(null);
        // The upload timer and 0x07 can both call this, and the flag lets only the first one
        // through.
        if (isUploadingV1) {
            return;
        }
        isUploadingV1 = true;
        // An absent header or an empty batchDps list is reported as a data check error rather than
        // as success.
        if (describeBean != null && describeBean.batchDps != null && describeBean.batchDps.size() > 0) {
            String devId = dataCache.getDeviceId();
            if (devId == null) {
                notifyError(V2GattCode.ERROR_BLE_NO_DEV_ID, "ERROR_BLE_NO_DEV_ID");
                return;
            }
            uploadToServer(devId, describeBean.batchDps);
        } else {
            notifyError(V2GattCode.ERROR_DATA_CHECK, "ERROR_DATA_CHECK");
        }
    }

    /**
     * byte[] 解析数据
     */
    private int parseBytes(final byte[] allBytes) {
        TuyaExecutor.getInstance().excutorCallerRunsPolicy(new Runnable() {
            @Override
            public void run() {
                final DataParseBean parseBean = DpDataParser.parseDescribeBean(mAddress, allBytes);
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (parseBean != null) {
                            String devId = dataCache.getDeviceId();
                            if (devId == null) {
                                notifyError(V2GattCode.ERROR_BLE_NO_DEV_ID, "ERROR_BLE_NO_DEV_ID");
                                return;
                            }
                            saveBatchData("[parse][SUCCESS] parseBean.batchDps = " + parseBean.batchDps.size());
                            uploadToServer(devId, parseBean.batchDps);
                        } else {
                            saveBatchData("[parse][ERROR] Observer onError something wrong ");
                            notifyError(V2GattCode.ERROR_DATA_PARSE, "ERROR_DATA_PARSE");
                        }
                    }
                });
            }
        });
        return 0;
    }

    /**
     * Sends dpsList in batches, one request at a time: each success recurses on the now shorter
     * list, and an empty remainder ends the transfer with success. For example, 250 items go as
     * 100, 100 and 50, then success.
     */
    private void uploadToServer(final String deviceId, final List<DataParseBean.BatchDps> dpsList) {
        L.d(TAG, "uploadToServer() called with: deviceId = [" + deviceId + "], dpsList = [" + dpsList.size() + "]");
        final List<DataParseBean.BatchDps> subSet = getSubsetBatchDps(dpsList);
        if (subSet.size() == 0) {
            notifySuccess("true");
            saveBatchData("[upload] data upload over");
        } else {
            saveBatchData("[upload] uploadToServer size = " + subSet.size() + ", data = " + JSON.toJSONString(subSet));
            // The device id is passed as both of the first two arguments.
            mBLEBusiness.bleBatchDpsReport(deviceId, deviceId, JSON.toJSONString(subSet), new Business.ResultListener<Boolean>() {
                @Override
                public void onFailure(BusinessResponse businessResponse, Boolean aBoolean, String s) {
                    // This batch and the rest of dpsList are cached on failure.
                    List<DataParseBean.BatchDps> failSet = new ArrayList<>(subSet);
                    failSet.addAll(dpsList);
                    dataCache.saveToFailCache(failSet);

                    saveBatchData("[upload][ERROR] size = " + subSet.size() + ",  msg = " + businessResponse.getErrorCode() + "  " + businessResponse.getErrorMsg());
                    // A failed batch ends the transfer; later batches are not attempted and stay
                    // only in the fail cache.
                    notifyError(V2GattCode.ERROR_DATA_UPLOAD, "ERROR_DATA_UPLOAD");
                }

                @Override
                public void onSuccess(BusinessResponse businessResponse, Boolean aBoolean, String s) {
                    L.d(TAG, "upload bleDeviceDpReport  onSuccess " + aBoolean);
                    // dpsList has already lost the items just sent, so this call continues with
                    // the rest.
                    uploadToServer(deviceId, dpsList);
                    saveBatchData("[upload][SUCCESS] upload size = " + subSet.size() + "： upload result " + aBoolean);
                }
            });
        }
    }

    /**
     * Removes up to 100 items from the front of dpsList, so the caller's list shrinks; null or
     * empty input yields an empty list.
     */
    private List<DataParseBean.BatchDps> getSubsetBatchDps(List<DataParseBean.BatchDps> dpsList) {
        if (dpsList == null || dpsList.size() == 0) {
            return new ArrayList<>();
        }
        int size = dpsList.size();
        if (size > 100) {
            size = 100;
        }
        List<DataParseBean.BatchDps> subSet = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            subSet.add(dpsList.remove(0));
        }
        return subSet;
    }

    /**
     * Unsigned value of a byte; for example, 0xAA gives 170 instead of -86.
     */
    private int val(byte b) {
        return b & 0xff;
    }

    private void saveBatchData(String log) {
        // Log entries are keyed by mAddress, which is null until setInfo is called.
        BusinessLog.mInstance.saveBatchLog(mAddress, log);
    }
}
