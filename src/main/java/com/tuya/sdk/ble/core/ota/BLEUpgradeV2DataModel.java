/*
 * Builds packets for a second OTA format. A file-info header describes the image, transfer can
 * resume from a position the device reports, and each data packet carries at most maximum bytes
 * with a little-endian index, length and CRC32. The image comes from the byte-array constructor or
 * from prepareForFirmwareFile, which reads binPath on an executor and posts 302 or 303 to the
 * handler. getFileAccessIndex picks where to resume and setOffsetIndex applies it, restarting
 * packet numbering. getRequestPackageData then walks the image from that offset, advancing offset
 * and index on each call.
 */
package com.tuya.sdk.ble.core.ota;

import android.os.Message;

import com.tuya.sdk.ble.core.bean.OTA2AccessBean;
import com.tuya.sdk.ble.core.utils.ASCUtils;
import com.tuya.sdk.ble.core.utils.ByteUtil;
import com.tuya.sdk.ble.core.utils.CRC32Utils;
import com.tuya.sdk.ble.core.utils.DataParser;
import com.tuya.sdk.ble.core.utils.TByteUtil;
import com.tuya.smart.android.common.task.TuyaExecutor;
import com.tuya.smart.android.common.utils.L;
import com.tuya.smart.android.common.utils.SafeHandler;

import java.io.File;
import java.io.FileInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class BLEUpgradeV2DataModel {

    private static final String TAG = "BLEUpgradeV2DataModel";

    private String mPackagePath;
    private byte[] mFirmFile;
    // package index
    private int mIndex = 0;
    //get firmFile offet index
    private int offsetIndex = 0;
    /**
     * Chunk size in bytes. setMaximum keeps it at 10 or more.
     */
    private int maximum = 10;
    /**
     * MD5 of the image. It is sent in the file info and compared with the device's stored digest
     * when resuming.
     */
    private byte[] md5Value;

    private SafeHandler mHandler;

    public BLEUpgradeV2DataModel(SafeHandler handler, String binPath) {
        this.mHandler = handler;
        this.mPackagePath = binPath;
        mIndex = 0 ;
    }

    /**
     * A model over a firmware image already in memory: nothing to load, ready at once.
     */
    public BLEUpgradeV2DataModel(byte[] firmware) {
        // Handler and path are null on this instance, so prepareForFirmwareFile cannot be used
        // with it. If MD5 is unavailable, md5Value stays null.
        this(null, null);
        mFirmFile = firmware;
        try {
            md5Value = MessageDigest.getInstance("MD5").digest(firmware);
        } catch (NoSuchAlgorithmException e) {
            L.e(TAG, "no MD5: " + e);
        }
    }

    public byte[] getRequestPackageData() {
        L.i(TAG, "getRequestPackage: index = " + mIndex + ", offset = " + offsetIndex + ", length = " + mFirmFile.length + ", percent = " + offsetIndex * 1.0f / mFirmFile.length);
        if (offsetIndex < mFirmFile.length) {

            // cut firmFile maximum bytes
            byte[] per = ByteUtil.subByte(mFirmFile, offsetIndex, maximum);
            offsetIndex += per.length;
            // CRC32 of this chunk's bytes only, written little-endian.
            byte[] crc32 =  TByteUtil.intToByteArrayLE(CRC32Utils.getCrc(per));

            byte[] length = TByteUtil.int2TwoBytesLittle(per.length);
            byte[] index = TByteUtil.int2TwoBytesLittle(mIndex);

            mIndex++;
            List<byte[]> p = new ArrayList<>();
            p.add(index);
            p.add(length);
            p.add(crc32);
            p.add(per);

            // Packet order is index, chunk length, chunk CRC32, then the chunk itself.
            return ByteUtil.mergeByteList(p);
        } else {
            L.d(TAG, "getRequestPackage:  send Over");
            return null;
        }
    }

    /**
     * packageFileInfo: length + crc32 of value, followed by value (pid + version + md5Value + length + crc32 + 16 reserved bytes)
     */
    public byte[] packageFileInfo(String pid) {
        // When no image is loaded, it posts 303 to the handler and returns null.
        if (mFirmFile == null) {
            mHandler.sendEmptyMessage(303);
            return null;
        }
        List<byte[]> vL = new ArrayList<>();
        byte[] bPid = ASCUtils.stringToByte(pid);
        vL.add(bPid);
        // Fixed four-byte version field, placed between the pid and the MD5.
        byte[] softVersion = new byte[]{(byte) 0xff,(byte) 0xff,(byte) 0xff,(byte) 0xff};
        vL.add(softVersion);
        byte[] md5 = md5Value;
        vL.add(md5);
        byte[] fileLength = TByteUtil.intToByteArrayLE(mFirmFile.length);
        vL.add(fileLength);
        byte[] fileCrc32 =  TByteUtil.intToByteArrayLE(CRC32Utils.getCrc(mFirmFile));
        vL.add(fileCrc32);
        byte[] keepField = new byte[16];
        Arrays.fill(keepField, (byte) 0x00);
        vL.add(keepField);

        byte[] value = ByteUtil.mergeByteList(vL);
        L.i(TAG, "packageFileInfo: value = " + DataParser.bytesToString(value));

        // The header holds the value length and the CRC32 of the value, both little-endian, and is
        // placed in front of the value.
        byte[] valueLength = TByteUtil.intToByteArrayLE(value.length);
        byte[] valueCrc = TByteUtil.intToByteArrayLE(CRC32Utils.getCrc(value));

        byte[] head = ByteUtil.mergeBytes(valueLength,valueCrc);
        byte[] packageV = ByteUtil.mergeBytes(head,value);

        L.i(TAG, "packageFileInfo: head = " + DataParser.bytesToString(head));
        L.i(TAG, "packageFileInfo: packageV = " + DataParser.bytesToString(packageV));

        return packageV;
    }

    public int getIndex() {
        return mIndex;
    }


    /**
     * Measured from offset 0, so after a resume the percent already counts the resumed bytes.
     * Returns 0 until the first packet after a reset is built.
     */
    public int getUpgradePercent() {
        float p = 0;
        if (mIndex == 0) {
            return 0;
        } else {
            p = offsetIndex * 1.0f / mFirmFile.length;
            return (int) (p * 100);
        }
    }

    /**
     * Returns the device's saved index only when the device MD5 matches this image and the CRC32
     * of the first alreadyIndex bytes equals the device's saved CRC. Any mismatch returns 0, which
     * restarts the transfer. The saved index is used as a byte count into the image, the same kind
     * of offset that setOffsetIndex takes.
     */
    public int getFileAccessIndex(OTA2AccessBean bean){
        boolean isMd5Equal = Arrays.equals(bean.getMd5(),md5Value);
        if(isMd5Equal){
            int alreadyCrc = bean.getAlreadyCrc();
            int alreadyIndex = bean.getAlreadyIndex();
            byte[] hasSaved = ByteUtil.subByte(mFirmFile,0,alreadyIndex);
            int thisCrc = CRC32Utils.getCrc(hasSaved);
            if(alreadyCrc == thisCrc){
                return bean.getAlreadyIndex();
            }
        }else{
            L.e(TAG, "getFileAccessIndex: md5 is not equal ，start from 0");
        }
        return 0;
    }

    // posts 302 (cache ready, arg1 = version) or 303 (cache error) to the handler
    public void prepareForFirmwareFile(final int version) {
        TuyaExecutor.getInstance().excutorCallerRunsPolicy(new Runnable() {
            @Override
            public void run() {
                L.d(TAG, "getExecutorService ...execute  mPackagePath " + mPackagePath);
                File binFile =
                        new File(mPackagePath);
                if (!binFile.exists()) {
                    L.d(TAG, "bin file not exist. ");
                    mHandler.sendEmptyMessage(303);
                    return;
                }
                try {
                    Long fileLength = binFile.length();
                    mFirmFile = new byte[fileLength.intValue()];
                    FileInputStream in = new FileInputStream(binFile);
                    int re = in.read(mFirmFile);
                    in.close();
                    MessageDigest md5 = MessageDigest.getInstance("MD5");
                    md5Value = md5.digest(mFirmFile);
                    L.d(TAG, "read ok,send a  MSG_BLE_UPGRADE_CACHE_READY re = " + re + ", md5 = " + DataParser.bytesToString(md5Value));
                    // An empty file is reported as an error, and this check comes after hashing.
                    if (mFirmFile.length == 0) {
                        mHandler.sendEmptyMessage(303);
                        return;
                    }

                    Message s = Message.obtain();
                    s.what = 302;
                    s.arg1 = version;
                    mHandler.sendMessage(s);

                } catch (Exception e) {
                    e.printStackTrace();
                    mHandler.sendEmptyMessage(303);
                }
            }
        });

    }

    /**
     * Sets the byte offset to resume from. The packet index restarts at 0, so numbering counts
     * from the resumed position.
     */
    public void setOffsetIndex(int offsetIndex) {
        L.d(TAG, "setOffsetIndex() called with: offsetIndex = [" + offsetIndex + "]");
        this.offsetIndex = offsetIndex;
        //重置mIndex
        mIndex =0;
    }

    public void setMaximum(int max) {
        // Enforces a floor of 10: setMaximum(4) gives 10 and setMaximum(20) gives 20.
        this.maximum = 10>max?10:max;
    }

    public int getFileLength() {
        return mFirmFile.length;
    }

}
