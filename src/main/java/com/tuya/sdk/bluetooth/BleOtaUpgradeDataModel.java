/*
 * Loads a firmware file into memory and cuts it into framed packets for a Bluetooth upgrade.
 * loadFileAsync reads the file at packagePath on an executor, computes its MD5 and reports through
 * the shared handler: 302 on success, with the caller's command in arg1, or 303 on failure. After
 * that, buildFileInfo makes the header that describes the whole file, and getFileAccessIndex with
 * setOffsetIndex4 can choose a resume point. Repeated getRequestPackage calls then advance offset
 * and packageIndex until it returns null. getRequestPackage, getFileAccessIndex, getFileSize and
 * getProgress (after the first packet) read fileData without a null check, so the 302 message must
 * come first.
 */
package com.tuya.sdk.bluetooth;

import android.os.Message;

import com.tuya.sdk.ble.core.bean.OTA2AccessBean;
import com.tuya.smart.android.common.task.TuyaExecutor;
import com.tuya.smart.android.common.utils.L;
import com.tuya.smart.android.common.utils.SafeHandler;

import java.io.File;
import java.io.FileInputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class BleOtaUpgradeDataModel {

    /**
     * 分包的序列号
     */
    public int packageIndex = 0;
    /**
     * 升级文件的偏移量
     */
    public int offset = 0;
    /**
     * 升级包的大小，默认为10
     */
    public int packageSize = 10;
    /**
     * 升级文件的本地文件路径
     */
    public String packagePath;
    /**
     * 升级文件的字节形式
     */
    public byte[] fileData;
    /**
     * MD5 digest of fileData, set by loadFileAsync; it is embedded in buildFileInfo and compared
     * with the device's digest in getFileAccessIndex.
     */
    public byte[] md5;

    /**
     * Receives 302 when loading succeeds and 303 when loading or buildFileInfo fails;
     * loadFileAsync may post from the executor's thread.
     */
    public SafeHandler handler;

    public static final String TAG = "BLEUpgradeV2DataModel";

    public BleOtaUpgradeDataModel(SafeHandler handler, String packagePath) {
        this.handler = handler;
        this.packagePath = packagePath;
        packageIndex = 0;
    }

    /**
     * Frame layout: LE short packet index, LE short payload length, LE CRC32 of the payload, then
     * up to packageSize payload bytes taken from offset.
     */
    public byte[] getRequestPackage() {
        L.i(TAG, "getRequestPackage: index = " + packageIndex + ", offset = " + offset + ", length = " + fileData.length + ", percent = " + offset * 1.0f / fileData.length);
        // A null return means every byte has been framed, so the caller stops sending.
        if (offset >= fileData.length) {
            L.d(TAG, "getRequestPackage:  send Over");
            return null;
        }
        byte[] pieces = ByteUtils2.copyLength(fileData, offset, packageSize);
        // Offset advances by the bytes actually copied. For example, if copyLength returns 10
        // bytes at offset 0, offset becomes 10 and packageIndex goes from 0 to 1.
        offset += pieces.length;
        byte[] crc32 = ByteUtils3.intToBytesLE(Crc32Utils.crc32(pieces));
        byte[] packageLength = ByteUtils3.toShortBytesLE(pieces.length);
        byte[] pieceIndex = ByteUtils3.toShortBytesLE(packageIndex);
        // The index is encoded before it is incremented, so the first packet after a reset carries
        // index 0.
        packageIndex++;
        List<byte[]> list = new ArrayList<>();
        list.add(pieceIndex);
        list.add(packageLength);
        list.add(crc32);
        list.add(pieces);
        byte[] requestPackage = ByteUtils2.joinByteArrays(list);
        return requestPackage;
    }

    /**
     * Body: UTF-8 customString, four 0xFF bytes, the MD5, the file length, the CRC32 of the whole
     * file and 16 zero bytes. A head holding the body length and the body's CRC32, both
     * little-endian, is put in front of it.
     */
    public byte[] buildFileInfo(String customString) {
        // Nothing has been loaded yet, so failure is reported through the handler instead of
        // building a header.
        if (fileData == null) {
            handler.sendEmptyMessage(303);
            return null;
        }
        List<byte[]> list = new ArrayList<>();
        list.add(ByteUtils.encodeUtf8(customString));
        list.add(new byte[]{-1, -1, -1, -1});
        list.add(md5);
        list.add(ByteUtils3.intToBytesLE(fileData.length));
        int crc32Value = Crc32Utils.crc32(fileData);
        byte[] encodeCrc32Value = ByteUtils3.intToBytesLE(crc32Value);
        list.add(encodeCrc32Value);
        byte[] reserve = new byte[16];
        Arrays.fill(reserve, (byte) 0);
        list.add(reserve);
        byte[] fileInfoData = ByteUtils2.joinByteArrays(list);
        L.i(TAG, "packageFileInfo: value = " + ByteHexFormatter.toHexString(fileInfoData));
        byte[] head = ByteUtils2.concatBytes(ByteUtils3.intToBytesLE(fileInfoData.length), ByteUtils3.intToBytesLE(Crc32Utils.crc32(fileInfoData)));
        L.i(TAG, "packageFileInfo: head = " + ByteHexFormatter.toHexString(head));
        byte[] packageV = ByteUtils2.concatBytes(head, fileInfoData);
        L.i(TAG, "packageFileInfo: packageV = " + ByteHexFormatter.toHexString(packageV));
        return packageV;
    }

    public int getPackageIndex() {
        return packageIndex;
    }

    /**
     * Gives the percentage of bytes sent, e.g. offset 512 of a 2048-byte file gives 25. Before any
     * packet it returns 0 without touching fileData; after setOffsetIndex4 it also reads 0 until
     * the next packet.
     */
    public int getProgress() {
        if (packageIndex == 0) {
            return 0;
        }
        return (int) (offset * 1.0f / fileData.length * 100f);
    }

    /**
     * Resume check: returns the device's alreadyIndex only when its MD5 matches the local md5 and
     * the CRC32 of the first alreadyIndex local bytes equals its alreadyCrc. Otherwise it returns
     * 0, which means start over.
     */
    public int getFileAccessIndex(OTA2AccessBean accessBean) {
        if (Arrays.equals(accessBean.getMd5(), md5)) {
            int crc = accessBean.getAlreadyCrc();
            int index = accessBean.getAlreadyIndex();
            byte[] part = ByteUtils2.copyLength(fileData, 0, index);
            int currentCrc = Crc32Utils.crc32(part);
            if (crc == currentCrc) {
                return accessBean.getAlreadyIndex();
            }
        } else {
            L.e(TAG, "getFileAccessIndex: md5 is not equal ，start from 0");
        }
        return 0;
    }

    public void loadFileAsync(final int requestCmd) {
        TuyaExecutor.getInstance().excutorCallerRunsPolicy(new Runnable() {
            @Override
            public void run() {
                L.d(TAG, "getExecutorService ...execute  mPackagePath " + packagePath);
                File file = new File(packagePath);
                if (!file.exists()) {
                    L.d(TAG, "bin file not exist. ");
                    handler.sendEmptyMessage(303);
                    return;
                }
                int re = 0;
                try {
                    Long length = file.length();
                    // The whole file is buffered in one array sized from file.length().
                    fileData = new byte[length.intValue()];
                    FileInputStream inputStream = new FileInputStream(file);
                    re = inputStream.read(fileData);
                    inputStream.close();
                    MessageDigest hash = null;
                    hash = MessageDigest.getInstance("MD5");
                    md5 = hash.digest(fileData);

                    L.d(TAG, "read ok,send a  MSG_BLE_UPGRADE_CACHE_READY re = " + re + ", md5 = " + ByteHexFormatter.toHexString(md5));
                    // An empty file counts as a failure even after a successful read.
                    if (fileData.length == 0) {
                        handler.sendEmptyMessage(303);
                        return;
                    }
                    Message message = Message.obtain();
                    message.what = 302;
                    // arg1 hands requestCmd back, so the handler knows which request the loaded
                    // file is for.
                    message.arg1 = requestCmd;
                    handler.sendMessage(message);
                } catch (Exception e) {
                    e.printStackTrace();
                    handler.sendEmptyMessage(303);
                }
            }
        });
    }

    /**
     * Sets the byte offset to resume from and restarts packet numbering at 0, whatever the offset.
     */
    public void setOffsetIndex4(int offsetIndex) {
        L.d(TAG, "setOffsetIndex() called with: offsetIndex = [" + offsetIndex + "]");
        this.offset = offsetIndex;
        this.packageIndex = 0;
    }

    /**
     * Sizes below 10 are raised to 10, e.g. 4 becomes 10, while 128 stays 128.
     */
    public void setPackageSize(int packageSize) {
        if (packageSize < 10) {
            packageSize = 10;
        }
        this.packageSize = packageSize;
    }

    /**
     * Needs loaded fileData.
     */
    public int getFileSize() {
        return fileData.length;
    }

}
