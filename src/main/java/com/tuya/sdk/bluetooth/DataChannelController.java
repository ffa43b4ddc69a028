/*
 * Receives a bulk data transfer from a BLE device and uploads the data points it carries to the
 * server in batches. openDataChannel writes a start command, and the device answers with
 * notifications that onNotificationReceived routes by their first byte: 0x01 start status, 0x04
 * package header or payload, 0x05 per-package check, 0x07 whole-transfer check, 0x0A stop
 * acknowledgement. Payload packets collect in packets until a 0x05 joins and checks them into
 * dataChunks, and every check result is written back to the device. In mode 1 each package is
 * parsed as it arrives; otherwise the whole transfer is parsed on a worker thread after 0x07.
 * Timers and result callbacks run on the main-looper handler, and fail or succeed ends a transfer
 * by clearing them and the transforming flag.
 */
package com.tuya.sdk.bluetooth;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.tuya.sdk.ble.core.bean.DataParseBean;
import com.tuya.sdk.blelib.connect.response.BleWriteResponse;
import com.tuya.smart.android.ble.api.DataChannelListener;
import com.tuya.smart.android.common.task.TuyaExecutor;
import com.tuya.smart.android.common.utils.L;
import com.tuya.smart.android.network.Business;
import com.tuya.smart.android.network.http.BusinessResponse;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class DataChannelController {
    /**
     * Idle limit: timeoutTask fails the transfer with 265 if no notification arrives for this
     * long.
     */
    public static final long DATA_TIMEOUT_MS = 20000L;
    public static final String TAG = "tyble_ChannelController";
    /**
     * Delay after each 0x05 before uploadTask uploads what mode-1 parsing has gathered; each 0x05
     * restarts it and a 0x07 cancels it.
     */
    public static final long CHECK_TIMEOUT_MS = 10000L;
    public DataChannelListener listener;
    /**
     * Payload packets of the current package with their 0x04 lead byte removed; cleared by each
     * header and after each accepted 0x05.
     */
    public List<byte[]> packets = new ArrayList<>();
    /**
     * One joined array per package that passed checkCode05; in mode 1 the first entry is the
     * description chunk.
     */
    public List<byte[]> dataChunks = new ArrayList<>();
    public int packageIndex;
    /**
     * Set by openDataChannel and cleared only by fail or succeed, so a second open is refused
     * while a transfer runs.
     */
    public AtomicBoolean transforming = new AtomicBoolean(false);
    public ChannelDataCache deviceInfo;
    public String uuid;
    /**
     * Taken from byte 1 of a 5-byte 0x01 notification; 1 selects per-package parsing, any other
     * value parses everything after 0x07.
     */
    public int transformMode = 0;
    public DataParseBean parseBean;
    public Handler handler = new Handler(Looper.getMainLooper());
    public DeviceBleBusiness uploader;

    public DataChannelController() {
        uploader = new DeviceBleBusiness();
        deviceInfo = new ChannelDataCache();
    }

    /**
     * uuid addresses every BLE write; cachekey goes to deviceInfo, whose getCacheKey must be
     * non-null before any upload.
     */
    public void setUuid(String uuid, String cachekey) {
        this.uuid = uuid;
        deviceInfo.setKeyAndTag(cachekey, uuid);
    }

    public Runnable timeoutTask = new Runnable() {
        @Override
        public void run() {
            fail(265, "time out");
        }
    };
    public Runnable uploadTask = new Runnable() {
        @Override
        public void run() {
            uploadBatch();
        }
    };

    private void report(String message) {
        BleLogger.INSTANCE.logChannel(uuid, message);
    }

    /**
     * Empty or null notifications are dropped before the timeout restart, so they do not extend
     * the transfer; unknown lead bytes only restart it.
     */
    public void onNotificationReceived(byte[] value) {

        L.d(TAG, "onNotificationReceived() value = [" + ByteHexFormatter.toHexString(value) + "]");
        if (value == null || value.length == 0) {
            return;
        }
        int ordinal = value[0] & 0xFF;
        // every notification restarts the overall timeout
        handler.removeCallbacks(timeoutTask);
        handler.postDelayed(timeoutTask, DATA_TIMEOUT_MS);
        if (ordinal == 1) {
            handleCode01(value);
        } else if (ordinal == 4) {
            handleCode04(value);
        } else if (ordinal == 5) {
            handleCode05(value);
        } else if (ordinal == 7) {
            // Clears the timeout just posted and any pending uploadTask, so the 0x07 check alone
            // decides how the transfer ends.
            handler.removeCallbacksAndMessages(null);
            handleCode07(value);
        } else if (ordinal == 10) {
            // 0x0A is the device's answer to stop(), which finishes the transfer as a success.
            succeed("stop success");
        }
    }

    /**
     * Clearing the handler and the flag before notifying lets the listener start a new transfer
     * from inside onFail.
     */
    private void fail(int code, String msg) {
        handler.removeCallbacksAndMessages(null);
        transforming.set(false);
        if (listener != null) {
            listener.onFail(code, msg);
        }
    }

    private void succeed(String msg) {
        handler.removeCallbacksAndMessages(null);
        transforming.set(false);
        if (listener != null) {
            listener.onSuccess(msg);
        }
    }

    /**
     * Fails with 258 when no uuid is set or a transfer is already running; neither check changes
     * the stored listener.
     */
    public void openDataChannel(DataChannelListener listener) {

        report("openDataChannel  =");

        if (TextUtils.isEmpty(uuid)) {
            if (listener != null) {
                listener.onFail(258, "ERROR_BLE_ERROR");
            }
            report("check uuid error  ERROR_BLE_ERROR");

            return;
        }
        if (transforming.get()) {
            L.d(TAG, "openDataChannel: already in transform data,please wait");
            if (listener != null) {
                listener.onFail(258, "already in transform data,please wait");
            }
            return;
        }
        transforming.set(true);
        // Posted before the start command, so a device that never answers still fails after 20 s.
        handler.postDelayed(timeoutTask, DATA_TIMEOUT_MS);
        this.listener = listener;
        // Clears data left from the previous transfer, including the parseBean field.
        parseBean = null;
        dataChunks.clear();
        packets.clear();
        sendData(BleCommandBytes.getPrefixZero());
    }

    public void stop() {
        sendData(BleCommandBytes.getPrefixNine());
    }

    /**
     * All commands go to the same service and characteristic; only a non-zero write result acts,
     * failing with 258, while code 0 is silent.
     */
    private void sendData(byte[] data) {
        L.d(TAG, "sendData... " + ByteHexFormatter.toHexString(data));
        report("sendData: " + ByteHexFormatter.toHexString(data));
        BluetoothClientHolder.getInstance().getBluetoothClient().write(uuid, BleUuids.SERVICE_1920, BleUuids.CHAR_2B23, data, new BleWriteResponse() {
            @Override
            public void onResponse(int code) {
                if (code != 0) {
                    fail(258, "ERROR_BLE_ERROR");
                    report("[ERROR] command send FAIL code =  " + code);
                }
            }
        });
    }

    private void handleCode01(byte[] bytes) {
        // Notifications of any other length are ignored, as are status values other than 0, 1 and
        // 2, leaving only the timeout running.
        if (bytes.length == 5) {
            transformMode = bytes[1] & 0xFF;
            int status = bytes[2] & 0xFF;
            if (status == 0) {
                report("[Code01]receive: " + ByteHexFormatter.toHexString(bytes) + ", normal start transform data");
            } else if (status == 1) {
                report("[Code01]receive: " + ByteHexFormatter.toHexString(bytes) + ", WARNING!!! no more data");
                succeed("no more data");
            } else if (status == 2) {
                report("[Code01]receive: " + ByteHexFormatter.toHexString(bytes) + ", WARNING!!!ERROR_BLE_BUSY");
                fail(260, "ERROR_BLE_BUSY");

            }
        }
    }

    private void handleCode04(byte[] bytes) {
        // a packet starting with 55 AA 5A A5 announces a new package index; others carry payload
        if (bytes.length == 20 && toUnsigned(bytes[1]) == 0x55 && toUnsigned(bytes[2]) == 0xaa && toUnsigned(bytes[3]) == 0x5a && toUnsigned(bytes[4]) == 0xA5) {
            // Big-endian index from bytes 5 and 6; for example 0x00 0x03 gives 3, later matched
            // against the 0x05 check.
            int index = (bytes[5] & 0xFF) << 8 | (bytes[6] & 0xFF);
            packageIndex = index;
            L.d(TAG, "parseCode04() called package index = [" + index + "]");
            report("[Code04] called package index = [" + index + "]");
            packets.clear();
        } else {
            // Any 0x04 that is not a 20-byte marker packet is treated as payload, whatever its
            // length.
            byte[] rawBytes = ByteArrayUtils2.dropFirstBytes(bytes, 1);
            packets.add(rawBytes);
            L.d(TAG, "parseCode04() index = [" + packageIndex + "],dataList size  = ["
                    + packets.size() + "]");
        }
    }

    private void handleCode05(byte[] bytes) {

        byte[] oneChunk = ByteUtils2.joinByteArrays(packets);

        int checkCode = 0;
        checkCode = checkCode05(oneChunk, bytes);
        // On a failed check, packets is kept and nothing joins dataChunks; only the error code is
        // sent back.
        if (checkCode != 0) {
            sendData(BleCommandBytes.buildCommandSix(checkCode));
            return;
        }
        if (transformMode == 1) {
            // The first accepted chunk is the description, whose timeDpId and dpDesList are needed
            // to parse every later chunk.
            if (dataChunks.size() == 0) {
                DataParseBean bean = DataParser.parseDescribe(uuid, oneChunk);
                if (bean != null) {
                    parseBean = bean;
                } else {
                    checkCode = 3;
                }
            } else {
                if (parseBean != null) {
                    List<DataParseBean.BatchDps> result = DataParser.parseDataPoints(uuid, oneChunk, parseBean.timeDpId, parseBean.dpDesList);
                    if (result != null) {
                        if (parseBean.batchDps == null) {
                            parseBean.batchDps = new ArrayList<>();
                        }
                        parseBean.batchDps.addAll(result);
                    } else {
                        checkCode = 3;
                    }
                } else {
                    checkCode = 3;
                }

            }
        }
        // The chunk is kept even when parsing set code 3, so it still counts toward the 0x07 total
        // length.
        dataChunks.add(oneChunk);
        packets.clear();
        L.i(TAG, "parseCode05:  check = " + checkCode);
        report("[Code05]  check = " + checkCode + ";(0x00->success；0x01->index error；0x02->length error)");
        sendData(BleCommandBytes.buildCommandSix(checkCode));
        handler.removeCallbacks(uploadTask);
        handler.postDelayed(uploadTask, CHECK_TIMEOUT_MS);

    }


    /**
     * Checks only a 9-byte notification laid out as lead byte, 2-byte index, 2-byte length and
     * 4-byte CRC, all big-endian; any other length returns 0 unchecked. Example: 05 00 03 00 26 …
     * means index 3 and 38 bytes. Codes are 1 index, 2 length, 3 CRC.
     */
    private int checkCode05(byte[] bytes, byte[] rawData) {
        int checkCode = 0;
        if (rawData.length == 9) {
            int index = toUnsigned(rawData[1]) << 8 | toUnsigned(rawData[2]);
            int length = toUnsigned(rawData[3]) << 8 | toUnsigned(rawData[4]);
            if (index != packageIndex) {
                L.e(TAG, "parseCode05 checkData: index error");
                checkCode = 1;
                return checkCode;
            }
            if (length != bytes.length) {
                L.e(TAG, "parseCode05 checkData: lenght error");
                checkCode = 2;
                return checkCode;
            }
            // The four CRC bytes are packed into a signed int, so the value compared must come
            // from the same int form.
            int crc32 = toUnsigned(rawData[5]) << 24 | toUnsigned(rawData[6]) << 16 | toUnsigned(rawData[7]) << 8 | toUnsigned(rawData[8]);
            L.i(TAG, "parseCode05: crc = " + crc32 + ",  crc32 = " + Crc32Utils.crc32(bytes) + ",length = " + bytes.length + ", crc32 = " + ByteUtils2.crc32(bytes));
            if (crc32 != Crc32Utils.crc32(bytes)) {
                checkCode = 3;
                return checkCode;
            }
        }
        return checkCode;
    }

    private void handleCode07(byte[] rawData) {
        // Starting at 1 makes a notification that is not 9 bytes report a length error.
        int checkCode = 1;
        byte[] bytes = ByteUtils2.joinByteArrays(dataChunks);
        if (rawData.length == 9) {
            // The total length is 32-bit here, unlike the 16-bit per-package length in
            // checkCode05.
            int length = toUnsigned(rawData[1]) << 24 | toUnsigned(rawData[2]) << 16 | toUnsigned(rawData[3]) << 8 | toUnsigned(rawData[4]);
            int crc32 = toUnsigned(rawData[5]) << 24 | toUnsigned(rawData[6]) << 16 | toUnsigned(rawData[7]) << 8 | toUnsigned(rawData[8]);
            L.i(TAG, "parseCode07:  crc = " + crc32 + "，calc crc = " + Crc32Utils.crc32(bytes) + "， length= " + length);
            if (bytes.length == length) {
                if (crc32 != (Crc32Utils.crc32(bytes))) {
                    checkCode = 2;
                } else {
                    checkCode = 0;
                }
            } else {
                checkCode = 1;
            }
        }
        L.i(TAG, "parseCode07:  check = " + checkCode);
        report("[Code07] all data  check = " + checkCode + "（0x00->success 0x01->length error 0x02->crc error）");
        sendData(BleCommandBytes.buildCommandEight(checkCode));
        // Mode 1 uploads the already parsed data whatever the check said; other modes parse only
        // on check 0 and otherwise fail with 264.
        if (transformMode == 1) {
            uploadBatch();
        } else {
            if (checkCode == 0) {
                postParse(bytes);
            } else {
                fail(264, "ERROR_DATA_CHECK");
            }
        }
    }

    private void uploadBatch() {
        // Runs from uploadTask or from 0x07, so pending timers are cleared before the upload takes
        // over.
        handler.removeCallbacksAndMessages(null);
        if (parseBean != null && parseBean.batchDps != null && parseBean.batchDps.size() > 0) {
            String deviceId = deviceInfo.getCacheKey();
            if (deviceId == null) {
                fail(261, "ERROR_BLE_NO_DEV_ID");
                return;
            }
            uploadToServer(deviceId, parseBean.batchDps);

        } else {
            fail(264, "ERROR_DATA_CHECK");
        }

    }

    /**
     * Parses off the main thread and posts the result back to handler, so listener calls and
     * uploads happen on the main looper.
     */
    private class ParseTask implements Runnable {

        private final byte[] bytes;

        ParseTask(byte[] bytes) {
            this.bytes = bytes;
        }

        @Override
        public void run() {
            final DataParseBean bean = DataParser.parseWithData(uuid, bytes);
            handler.post(new ParseResultTask(bean));
        }

        class ParseResultTask implements Runnable {
            private final DataParseBean bean;

            public ParseResultTask(DataParseBean bean) {
                this.bean = bean;
            }

            @Override
            public void run() {
                if (bean != null) {
                    String deviceId = deviceInfo.getCacheKey();
                    if (deviceId == null) {
                        fail(261, "ERROR_BLE_NO_DEV_ID");
                        return;
                    }
                    // A non-null bean is assumed to carry a non-null batchDps list.
                    report("[parse][SUCCESS] parseBean.batchDps = " + bean.batchDps.size());

                    uploadToServer(deviceId, bean.batchDps);
                } else {
                    report("[parse][ERROR] Observer onError something wrong ");
                    fail(262, "ERROR_DATA_PARSE");
                }
            }
        }
    }

    private int postParse(final byte[] bytes) {
        TuyaExecutor.getInstance().excutorCallerRunsPolicy(new ParseTask(bytes));
        return 0;
    }

    /**
     * Each call removes up to 100 entries from the front of dpsList and uploads them; onSuccess
     * calls again with the same list until it is empty. Example: 250 entries go as 100, 100 and
     * 50, and the fourth call finds none and succeeds.
     */
    private void uploadToServer(final String deviceId, final List<DataParseBean.BatchDps> dpsList) {
        L.d(TAG, "uploadToServer() called with: deviceId = [" + deviceId + "], dpsList = [" + dpsList.size() + "]");

        List<DataParseBean.BatchDps> uploadList = takeBatch(dpsList);
        if (uploadList.size() == 0) {
            // Also reached at once when the first call gets an empty list, reporting success with
            // nothing uploaded.
            succeed("true");
            report("[upload] data upload over");

            return;
        }
        report("[upload] uploadToServer size = " + uploadList.size() + ", data = " + JSON.toJSONString(uploadList));

        uploader.batchReportDps(deviceId, deviceId, JSON.toJSONString(uploadList), new Business.ResultListener<Boolean>() {

            @Override
            public void onSuccess(BusinessResponse response, Boolean success, String errorMessage) {
                // The success flag is only logged; a false result still moves on to the next
                // batch.
                L.d(TAG, "upload bleDeviceDpReport  onSuccess " + success);
                // continue with the next batch until the list is empty
                uploadToServer(deviceId, dpsList);
                report("[upload][SUCCESS] upload size = " + uploadList.size() + "： upload result " + success);

            }

            @Override
            public void onFailure(BusinessResponse response, Boolean success, String errorMessage) {
                // On failure, the batch already removed from the list is handed to the cache,
                // together with the entries still left in dpsList.
                List<DataParseBean.BatchDps> unsent = new ArrayList<>(uploadList);
                unsent.addAll(dpsList);
                deviceInfo.saveBatch(unsent);

                report("[upload][ERROR] size = " + uploadList.size() + ",  msg = " + response.getErrorCode() + "  " + response.getErrorMsg());
                fail(263, "ERROR_DATA_UPLOAD");

            }
        });

    }

    // removes up to 100 entries from the front of the list and returns them
    private List<DataParseBean.BatchDps> takeBatch(List<DataParseBean.BatchDps> dus) {
        if (dus == null || dus.size() == 0) {
            return new ArrayList<>();
        }
        List<DataParseBean.BatchDps> myDps;

        int count;
        if (dus.size() > 100) {
            count = 100;
        } else {
            count = dus.size();
        }
        myDps = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            myDps.add(dus.remove(0));
        }
        return myDps;
    }

    /**
     * Widens a byte without sign extension, for example (byte) 0xAA, which is -86, becomes 170.
     */
    private int toUnsigned(byte b) {
        return b & 0xFF;
    }
}
