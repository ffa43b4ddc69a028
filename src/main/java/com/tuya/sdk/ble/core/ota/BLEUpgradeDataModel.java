/*
 * Splits a firmware image into numbered 16-byte OTA packets and tracks how much of the image has
 * been sent. Each packet is framed with an index and a CRC from the native library. The image
 * comes either from memory through the byte-array constructor or from binPath, which
 * prepareForFirmwareFile reads on an executor before reporting to the handler. Packets should be
 * requested only after the image is set. Each getRequestPackageData call advances the shared
 * offset and index, so calls must follow send order.
 */
package com.tuya.sdk.ble.core.ota;

import android.os.Message;

import com.tuya.ble.jni.BLEJniLib;
import com.tuya.sdk.ble.core.utils.ByteUtil;
import com.tuya.sdk.ble.core.utils.CRC32Utils;
import com.tuya.sdk.ble.core.utils.DataParser;
import com.tuya.smart.android.common.task.TuyaExecutor;
import com.tuya.smart.android.common.utils.L;
import com.tuya.smart.android.common.utils.SafeHandler;

import java.io.File;
import java.io.FileInputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class BLEUpgradeDataModel {

    private static final String TAG = "BLEUpgradeDataModel";

    private String mPackagePath;
    private byte[] mFirmFile;
    // package index
    private int mIndex = 0;
    //get firmFile offet index
    private int offsetIndex;
    /**
     * Chunk size in bytes. It equals the 16-byte packet body, so a chunk always fits.
     */
    private int maximum;
    /**
     * CRC32 of the whole image, set when the image is loaded and returned by getCrc32OfFile. It
     * stays 0 until then.
     */
    private int mCrc32 =0;
    private byte[] md5Value;

    private com.tuya.smart.android.common.utils.SafeHandler mHandler;

    public BLEUpgradeDataModel(SafeHandler handler, String binPath) {
        this.mHandler = handler;
        this.mPackagePath = binPath;
        maximum = 16;
        offsetIndex = 0;
    }

    /**
     * A model over a firmware image already in memory: nothing to load, ready at once.
     */
    public BLEUpgradeDataModel(byte[] firmware) {
        // Handler and path are null on this instance, so prepareForFirmwareFile cannot be used
        // with it.
        this(null, null);
        mFirmFile = firmware;
        mCrc32 = CRC32Utils.getCrc(firmware);
    }

    public byte[] getRequestPackageData() {
        L.i(TAG, "getRequestPackage: index = " + mIndex + ", offset = " + offsetIndex + ", length = " + mFirmFile.length + ", percent = " + offsetIndex * 1.0f / mFirmFile.length);
        if (offsetIndex < mFirmFile.length) {
            // The body is always 16 bytes, and a short final chunk is padded with 0xFF. For
            // example, a 40-byte image yields bodies of 16 bytes, 16 bytes, and 8 bytes plus 8
            // padding.
            byte[] real = new byte[16];
            Arrays.fill(real, (byte) 0xFF);

            // cut firmFile 16 byte
            byte[] data = ByteUtil.subByte(mFirmFile, offsetIndex, maximum);
            offsetIndex += data.length;

            System.arraycopy(data, 0, real, 0, data.length);
            byte[] index = ByteUtil.int2twoBytes(mIndex);
            // The CRC covers the whole padded body, not only the copied data.
            short crc = BLEJniLib.crc4otaPackage(real, real.length);
            byte[] crcByte = ByteUtil.int2twoBytes(crc);
            mIndex++;
            List<byte[]> list = new ArrayList<>(3);
            list.add(index);    //合并每包的index
            list.add(real);    //合并每包的16byte数据
            list.add(crcByte);    //合并每包的2byte crc
            // Packet order is index, padded body, then CRC.
            return ByteUtil.mergeByteList(list);
        } else {
            L.d(TAG, "getRequestPackage:  send Over");
            return null;
        }
    }

    public int getIndex() {
        return mIndex;
    }

    public int getFileLength() {
        return mFirmFile.length;
    }

    public int getCrc32OfFile() {
        return mCrc32;
    }

    /**
     * Percent of bytes consumed so far, truncated. For example, offset 48 of a 100-byte image
     * gives 48. Returns 0 before the first packet is built.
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
                    // The whole file is loaded into memory with one read call into a buffer sized
                    // by the file length.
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
                    mCrc32 = CRC32Utils.getCrc(mFirmFile);

                    // Progress is reset so a reload starts again from the first packet.
                    offsetIndex = 0;
                    mIndex = 0;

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
}
