/*
 * Prepares a firmware file for a BLE over-the-air upgrade. loadFile reads the file on an executor,
 * builds four version bytes and an MD5, and reports 302 on success or 303 on failure through the
 * handler. After that, buildStartPackage forms the start frame with the file size and CRC32.
 * getFileAccessIndex and setOffset choose where to resume, and repeated getRequestPackage calls
 * cut the file into numbered frames until null comes back. offset and packageIndex are shared
 * state: each frame advances them, and getProgress reads them.
 */
package com.tuya.sdk.bluetooth;

import android.os.Handler;

import com.tuya.sdk.ble.core.packet.bean.OTAFileRep;
import com.tuya.sdk.ble.core.utils.ASCUtils;
import com.tuya.sdk.ble.core.utils.ByteUtil;
import com.tuya.sdk.ble.core.utils.CRC32Utils;
import com.tuya.sdk.ble.core.utils.CRCUtils;
import com.tuya.sdk.ble.core.utils.TByteUtil;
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

public class BleUpgradeV3DataModel {
    public static final String TAG = "BLEUpgradeV3DataModel";
    /**
     * Path of the firmware file that loadFile reads.
     */
    public String packagePath;
    /**
     * Minimum data bytes per packet; setPackageSize never lets it go lower.
     */
    public int packageSize = 10;
    /**
     * Byte position in fileData where the next packet starts; getRequestPackage advances it and
     * setOffset sets it.
     */
    public int offset = 0;
    public Handler handler;

    public String version;
    /**
     * loadFile right-aligns the dotted version here, so "1.2" becomes {0, 0, 1, 2}: index 2 writes
     * slot 3 and index 1 writes slot 2.
     */
    public byte[] versionBytes = new byte[]{0, 0, 0, 0};
    public byte[] md5;
    public int upgradeType;

    /**
     * Zero-based number of the next frame, sent as two bytes; the constructor and setOffset reset
     * it.
     */
    public int packageIndex = 0;
    public byte[] fileData;


    public BleUpgradeV3DataModel(SafeHandler handler, int upgradeType, String mFileVersion, String packagePath) {
        this.handler = handler;
        this.version = mFileVersion;
        this.upgradeType = upgradeType;
        this.packagePath = packagePath;
        packageIndex = 0;
    }

    public byte[] getRequestPackage() {
        L.i(TAG, "getRequestPackage: index = " + packageIndex + ", offset = " + offset + ", length = "
                + fileData.length + ", percent = " + (offset * 1.0f / fileData.length));

        // A null return tells the caller that no data is left to send.
        if (offset >= fileData.length) {
            L.d(TAG, "getRequestPackage:  send Over");
            return null;
        }
        // 最后一包数据不足packageSize byte,原样取余,不需要补0xFF
        byte[] mData = ByteUtil.subByte(fileData, offset, packageSize);
        // Advancing by the slice's real length keeps offset equal to the bytes already framed, so
        // a short last slice still ends exactly at fileData.length.
        offset += mData.length;
        // The index is read before the increment below, so the first frame after a reset carries
        // 0.
        byte[] packageIndexBytes = TByteUtil.int2TwoBytes(packageIndex);

        byte[] lengthBytes = TByteUtil.int2TwoBytes(mData.length);
        // The CRC16 covers only the data slice, not the header bytes.
        byte[] checkSum = CRCUtils.getCRC16(mData);
        packageIndex++;
        List<byte[]> airData = new ArrayList<>();
        airData.add(new byte[]{(byte) upgradeType});

        airData.add(packageIndexBytes);
        airData.add(lengthBytes);
        airData.add(checkSum);
        // Layout: type byte, index, length, checksum, then data.
        airData.add(mData);

        return ByteUtil.mergeByteList(airData);
    }

    /**
     * Needs loadFile to have finished; otherwise sends 303 and returns null.
     */
    public byte[] buildStartPackage(String devUuid) {
        if (fileData == null) {
            handler.sendEmptyMessage(303);
            return null;
        }
        List<byte[]> airData = new ArrayList<>();
        airData.add(new byte[]{(byte) upgradeType});
        airData.add(ASCUtils.stringToByte(devUuid));

        // versionBytes and md5 are filled by loadFile, so calling earlier sends zeros and a null
        // md5.
        airData.add(versionBytes);
        airData.add(md5);
        // File size and a CRC32 of the whole file, each as an int byte array, end the start frame.
        airData.add(TByteUtil.intToByteArray(fileData.length));
        airData.add(TByteUtil.intToByteArray(CRC32Utils.getCrc(fileData)));
        byte[] mData = ByteUtil.mergeByteList(airData);
        return mData;
    }

    /**
     * Resumes at the device-reported length only if the CRC32 of that prefix matches; otherwise,
     * or on any exception, restarts from 0.
     */
    public int getFileAccessIndex(OTAFileRep otaFileRep) {
        // 0 is also returned when the slice or CRC throws, for example before fileData is loaded.
        int offset = 0;
        try {
            // Compares the CRC32 of the first alreadyLength bytes with the value the device
            // reported.
            byte[] dataTmp = ByteUtil.subByte(fileData, 0, otaFileRep.alreadyLength);
            int crc32_A = CRC32Utils.getCrc(dataTmp);
            if (crc32_A == otaFileRep.alreadyCRC32) {
                offset = otaFileRep.alreadyLength;
            } else {
                offset = 0;
                L.e(TAG, "getFileAccessIndex:  crc32 is not equal ，start from 0");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return offset;
    }

    public int getPackageIndex() {
        return packageIndex;
    }


    public int getUpgradeType() {
        return upgradeType;
    }


    public int getProgress() {
        if (packageIndex == 0) {
            return 0;
        }
        // Example: offset 512 of a 2048-byte file gives 25; before the first frame is built it
        // reports 0 even if setOffset moved offset forward.
        return (int) (offset * 1.0f / fileData.length * 100);
    }


    public void loadFile() {
        // fileData, versionBytes and md5 are all set on the executor's thread before 302 is sent.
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
                    // A part that is not a number makes parseInt throw, which the catch below
                    // reports as 303.
                    String[] upgradeVersions = version.split("\\.");
                    Arrays.fill(versionBytes, (byte) 0);
                    // 版本号右对齐写入4个字节
                    for (int index = upgradeVersions.length; index > 0; index--) {
                        versionBytes[3 - upgradeVersions.length + index] = (byte) Integer.parseInt(upgradeVersions[index - 1]);
                    }
                    Long filelengthLong = file.length();
                    // The buffer size comes from the file length narrowed to int.
                    fileData = new byte[filelengthLong.intValue()];
                    FileInputStream in = new FileInputStream(file);
                    int re = in.read(fileData);
                    in.close();
                    // An empty file is reported as failure before any MD5 is computed.
                    if (fileData.length == 0) {
                        handler.sendEmptyMessage(303);
                        return;
                    }
                    MessageDigest messagedigest = MessageDigest.getInstance("MD5");
                    // The MD5 covers the whole file and is sent in the start frame.
                    md5 = messagedigest.digest(fileData);
                    L.d(TAG, "read ok,send a  MSG_BLE_UPGRADE_CACHE_READY re = " + re + ", md5 = " + HexUtil.bytesToHexString(md5));

                    handler.sendEmptyMessage(302);
                } catch (Exception e) {
                    e.printStackTrace();
                    handler.sendEmptyMessage(303);
                }

            }
        });
    }

    /**
     * Resetting packageIndex makes packet numbering restart at 0 from the resumed offset.
     */
    public void setOffset(int offsetIndex) {
        L.d(TAG, "setOffsetIndex() called with: offsetIndex = [" + offsetIndex + "]");
        this.offset = offsetIndex;
        packageIndex = 0;
    }

    public void setPackageSize(int airPackageSize) {
        // Requested sizes below 10 are raised to 10; for example, 4 becomes 10.
        if (airPackageSize < 10) {
            airPackageSize = 10;
        }
        this.packageSize = airPackageSize;
    }

    /**
     * Reads fileData, so it needs loadFile to have finished.
     */
    public int getFileLength() {
        return fileData.length;
    }
}
