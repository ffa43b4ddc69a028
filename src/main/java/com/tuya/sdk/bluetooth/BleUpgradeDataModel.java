/*
 * Prepares a firmware file for BLE transfer and cuts it into numbered, CRC-checked blocks.
 * loadFile reads the whole file on an executor thread, stores its bytes, MD5 and CRC32, resets the
 * cursor and sends the handler 302 or 303. Only after 302 may getRequestPackage be called, once
 * per block, until it returns null. getProgress and getPackageIndex read the same offset and
 * packageIndex cursor that each block advances.
 */
package com.tuya.sdk.bluetooth;

import android.os.Message;

import com.tuya.ble.jni.BLEJniLib;
import com.tuya.sdk.ble.core.utils.ByteUtil;
import com.tuya.sdk.ble.core.utils.CRC32Utils;
import com.tuya.smart.android.common.task.TuyaExecutor;
import com.tuya.smart.android.common.utils.HexUtil;
import com.tuya.smart.android.common.utils.L;
import com.tuya.smart.android.common.utils.SafeHandler;

import java.io.File;
import java.io.FileInputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class BleUpgradeDataModel {
    public static final String TAG = "BLEUpgradeDataModel";
    public String packagePath;
    /**
     * Byte position of the next unsent file byte; it equals fileData.length once the last block is
     * taken.
     */
    public int offset;
    public int packageSize;
    public SafeHandler handler;
    public int packageIndex = 0;
    public byte[] fileData;
    public byte[] md5;
    public int totalPackages = 0;

    /**
     * Version 1 packets always carry 16 data bytes.
     */
    public BleUpgradeDataModel(SafeHandler handler, String packagePath) {
        this.handler = handler;
        this.packagePath = packagePath;
        packageSize = 16;
        offset = 0;
    }

    public byte[] getRequestPackage() {

        // fileData is read here without a check, so loadFile must have reported 302 first.
        L.i(TAG, "getRequestPackage: index = " + packageIndex + ", offset = " + offset + ", length = "
                + fileData.length + ", percent = " + (offset * 1.0f / fileData.length));

        // Null signals the end of the file to the caller.
        if (offset >= fileData.length) {
            L.d(TAG, "getRequestPackage:  send Over");
            return null;
        }
        byte[] mData = new byte[16];
        Arrays.fill(mData, (byte) 0xFF);
        // 最后一包数据不足16byte,剩余部分为0xFF
        byte[] temp = ByteUtil.subByte(fileData, offset, packageSize);
        // offset moves by the bytes actually copied. A 40-byte file gives blocks at 0, 16 and 32,
        // the last holding 8 bytes, so offset lands on 40 and the fourth call returns null.
        offset += temp.length;
        System.arraycopy(temp, 0, mData, 0, temp.length);
        byte[] realData = ByteUtil.int2twoBytes(packageIndex);

        // The CRC covers the full padded 16-byte block, not just the file bytes.
        int crc4otaPackage = BLEJniLib.crc4otaPackage(mData, 16);
        byte[] checkSum = ByteUtil.int2twoBytes(crc4otaPackage);
        // The index is encoded before the increment, so the first block carries 0.
        packageIndex++;
        List<byte[]> airData = new ArrayList<>(3);
        airData.add(realData);
        airData.add(mData);
        airData.add(checkSum);
        // Layout: package index, 16 data bytes, CRC.
        return ByteUtil.mergeByteList(airData);
    }

    public int getPackageIndex() {
        return packageIndex;
    }

    public int getFileLength() {
        return fileData.length;
    }

    public int getTotalPackages() {
        return totalPackages;
    }

    public int getProgress() {
        // Before the first block this returns 0 without reading fileData, so it works before
        // loading finishes.
        if (packageIndex == 0) {
            return 0;
        }
        // Percent of file bytes sent, e.g. offset 512 of 2048 gives 25.
        return (int) (offset * 1.0f / fileData.length * 100);
    }


    /**
     * Reads the file on the executor and reports 303 on a missing, empty or unreadable file, or
     * 302 with the id in arg1 when ready.
     */
    public void loadFile(final int customerId) {
        int currentVersion = customerId;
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
                try {
                    Long filelengthLong = file.length();
                    fileData = new byte[filelengthLong.intValue()];
                    FileInputStream in = new FileInputStream(file);
                    int re = in.read(fileData);
                    in.close();
                    MessageDigest messagedigest = MessageDigest.getInstance("MD5");
                    // The digest is taken before the empty-file check, so md5 is set even when 303
                    // follows.
                    md5 = messagedigest.digest(fileData);
                    L.d(TAG, "read ok,send a  MSG_BLE_UPGRADE_CACHE_READY re = " + re + ", md5 = " + HexUtil.bytesToHexString(md5));
                    if (fileData.length == 0) {
                        handler.sendEmptyMessage(303);
                        return;
                    }
                    // totalPackages holds the file CRC32, not a package count.
                    totalPackages = CRC32Utils.getCrc(fileData);
                    // Resetting the cursor lets a second loadFile restart the transfer from the
                    // first block.
                    offset = 0;
                    packageIndex = 0;
                    Message msg = Message.obtain();
                    msg.what = 302;
                    msg.arg1 = currentVersion;
                    handler.sendMessage(msg);
                } catch (Exception e) {
                    e.printStackTrace();
                    handler.sendEmptyMessage(303);
                }

            }
        });
    }


}
