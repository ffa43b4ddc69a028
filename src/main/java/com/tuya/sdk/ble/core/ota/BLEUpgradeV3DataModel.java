/*
 * Loads a firmware image and turns it into the frames and file-info block of a BLE upgrade.
 * prepareForFirmwareFile reads the file at the given path through the shared executor, sets the
 * version bytes and MD5, and reports ready or failure to the handler with message 302 or 303; the
 * methods that read mFirmFile need that load to have finished. packageFileInfo describes the whole
 * image, getFileAccessIndex checks a device's reported progress by CRC32, and setOffsetIndex moves
 * the cursor there. getRequestPackageData then returns one chunk frame per call, advancing
 * offsetIndex and mIndex, until it returns null.
 */
package com.tuya.sdk.ble.core.ota;

import android.os.Handler;

import com.tuya.sdk.ble.core.packet.bean.OTAFileRep;
import com.tuya.sdk.ble.core.utils.ASCUtils;
import com.tuya.sdk.ble.core.utils.ByteUtil;
import com.tuya.sdk.ble.core.utils.CRC32Utils;
import com.tuya.sdk.ble.core.utils.CRCUtils;
import com.tuya.sdk.ble.core.utils.DataParser;
import com.tuya.sdk.ble.core.utils.TByteUtil;
import com.tuya.smart.android.common.task.TuyaExecutor;
import com.tuya.smart.android.common.utils.L;
import com.tuya.smart.android.common.utils.SafeHandler;

import java.io.File;
import java.io.FileInputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class BLEUpgradeV3DataModel {

    private static final String TAG = "BLEUpgradeV3DataModel";
    private String version;
    private Handler mHandler;
    private int type;
    private byte[] md5Value;
    private byte[] mFirmFile;
    /**
     * Four version bytes, filled right-aligned from the dotted version string when the file is
     * loaded; for "1.2" it becomes {0, 0, 1, 2}.
     */
    private byte[] bVersion = new byte[]{0, 0, 0, 0};
    /**
     * Frame counter written into each chunk frame; setOffsetIndex restarts it at 0.
     */
    private int mIndex;
    /**
     * Byte offset in mFirmFile where the next chunk starts.
     */
    private int offsetIndex = 0;
    /**
     * Chunk size per frame; setMaximum never lets it drop below 10.
     */
    private int maximum = 10;
    private String mPackagePath;

    public BLEUpgradeV3DataModel(SafeHandler handler, int type, String version, String binPath) {
        this.mHandler = handler;
        this.version = version;
        this.type = type;
        this.mPackagePath = binPath;
        mIndex = 0;
    }

    /**
     * Returns the next frame as type byte, two-byte frame index, two-byte chunk length, CRC16 of
     * the chunk, then the chunk, or null once offsetIndex reaches the file length; with maximum 10
     * a 30-byte file yields frames indexed 0, 1 and 2, then null.
     */
    public byte[] getRequestPackageData() {
        L.i(TAG, "getRequestPackage: index = " + mIndex + ", offset = " + offsetIndex + ", length = " + mFirmFile.length + ", percent = " + (offsetIndex * 1.0f / mFirmFile.length));
        if (offsetIndex >= mFirmFile.length) {
            L.d(TAG, "getRequestPackage:  send Over");
            return null;
        }
        byte[] per = ByteUtil.subByte(mFirmFile, offsetIndex, maximum);
        // Advance by the bytes actually taken, so the end test above sees the true position.
        offsetIndex = offsetIndex + per.length;

        byte[] index = TByteUtil.int2TwoBytes(mIndex);// 升级包2个字节的 index
        byte[] length = TByteUtil.int2TwoBytes(per.length);
        byte[] crc16 = CRCUtils.getCRC16(per);

        mIndex++;
        List<byte[]> protocolFrameList = new ArrayList<byte[]>();
        protocolFrameList.add(new byte[]{(byte) type});
        protocolFrameList.add(index);
        protocolFrameList.add(length);
        protocolFrameList.add(crc16);
        protocolFrameList.add(per);

        byte[] byteArray = ByteUtil.mergeByteList(protocolFrameList);

        return byteArray;
    }

    // ======= 组合固件的信息 =======//
    public byte[] packageFileInfo(String pid) {
        // Needs prepareForFirmwareFile to have finished; without the loaded file, failure is
        // reported and nothing is built.
        if (null == mFirmFile) {
            // 303: firmware cache failed
            mHandler.sendEmptyMessage(303);
            return null;
        }
        // Fields in order: type byte, pid as ASCII bytes, four version bytes, the MD5 digest, file
        // length and CRC32 of the whole file.
        List<byte[]> vL = new ArrayList<>();

        byte[] vType = new byte[]{(byte) type};
        vL.add(vType);

        byte[] bPid = ASCUtils.stringToByte(pid);
        vL.add(bPid);

        // 固件版本
        byte[] softVersion = bVersion;
        vL.add(softVersion);

        byte[] md5 = md5Value;
        vL.add(md5);

        // 长度
        byte[] fileLength = TByteUtil.intToByteArray(mFirmFile.length);
        vL.add(fileLength);

        byte[] fileCrc32 = TByteUtil.intToByteArray(CRC32Utils.getCrc(mFirmFile));
        vL.add(fileCrc32);
        return ByteUtil.mergeByteList(vL);

    }

    /**
     * The device reports how many bytes it already holds and their CRC32; if the CRC32 of the same
     * prefix here matches, that length is the resume offset, otherwise, or on any exception, the
     * upgrade restarts at 0.
     */
    public int getFileAccessIndex(OTAFileRep rep) {
        try {
            byte[] input = ByteUtil.subByte(mFirmFile, 0, rep.alreadyLength);
            int crc32 = CRC32Utils.getCrc(input);
            if (crc32 == rep.alreadyCRC32) {
                return rep.alreadyLength;
            } else {
                L.e(TAG, "getFileAccessIndex:  crc32 is not equal ，start from 0" );
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return 0;
    }

    public int getIndex() {
        return mIndex;
    }

    public int getType() {
        return type;
    }

    public int getUpgradePercent() {
        // Before the first frame since construction or setOffsetIndex this reports 0 even when the
        // offset is already past the start; otherwise offset 50 of a 200-byte file gives 25.
        if (mIndex == 0) {
            return 0;
        }
        float p = offsetIndex * 1.0f / mFirmFile.length;
        return (int) (p * 100);
    }

    /**
     * The work runs through the shared executor, so callers learn the outcome only from handler
     * message 302 or 303, not from a return value.
     */
    public void prepareForFirmwareFile() {

        TuyaExecutor.getInstance().excutorCallerRunsPolicy(new Runnable() {
            @Override
            public void run() {
                L.d(TAG, "getExecutorService ...execute  mPackagePath " + mPackagePath);
                File binFile = new File(mPackagePath);
                if (!binFile.exists()) {
                    L.d(TAG, "bin file not exist. ");
                    mHandler.sendEmptyMessage(303);
                    return;
                }
                try {
                    // 配置固件版本
                    String[] splits = version.split("\\.");
                    // Cleared first so a short version such as "2.0" leaves leading zeros; more
                    // than four parts or a non-numeric part throws and is reported as failure by
                    // the catch below.
                    Arrays.fill(bVersion, (byte) 0);
                    int length = splits.length;
                    for (int i = 0; i < length; i++) {
                        bVersion[3 - i] = (byte) Integer.parseInt(splits[length - 1 - i]);
                    }

                    Long fileLength = binFile.length();
                    mFirmFile = new byte[fileLength.intValue()];
                    FileInputStream in = new FileInputStream(binFile);

                    int re = in.read(mFirmFile);// read the content here
                    in.close();
                    // An empty file counts as a load failure.
                    if ( mFirmFile.length == 0){
                        mHandler.sendEmptyMessage(303);
                        return;
                    }
                    MessageDigest md5 = MessageDigest.getInstance("MD5");
                    md5Value = md5.digest(mFirmFile);
                    L.d(TAG, "read ok,send a  MSG_BLE_UPGRADE_CACHE_READY"
                            + " re = " + re
                            + ", md5 = " + DataParser.bytesToString(md5Value));
                    // 302: firmware cache ready
                    mHandler.sendEmptyMessage(302);
                } catch (Exception e) {
                    e.printStackTrace();
                    mHandler.sendEmptyMessage(303);
                }
            }
        });

    }

    public void setOffsetIndex(int offsetIndex) {
        L.d(TAG, "setOffsetIndex() called with: offsetIndex = [" + offsetIndex + "]");
        // Takes the value from getFileAccessIndex; the frame index restarts at 0 while the byte
        // offset continues from there.
        this.offsetIndex = offsetIndex;
        this.mIndex = 0;
    }

    public void setMaximum(int maximum) {
        if (maximum < 10) {
            maximum = 10;
        }
        this.maximum = maximum;
    }

    public int getFileLength() {
        return mFirmFile.length;
    }

}
