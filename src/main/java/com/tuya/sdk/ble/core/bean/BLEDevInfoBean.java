/*
 * Splits a fixed 43-byte device-info block into device version, protocol version, flag, random
 * bytes and auth key, and exposes them as raw arrays or formatted strings. The constructor does
 * all decoding in one pass over the block; the getters and setters afterwards only read or replace
 * fields. toString prints the versions, flag and random bytes but masks the auth key in both of
 * its forms.
 */
package com.tuya.sdk.ble.core.bean;

import com.tuya.sdk.bluetooth.ByteHexFormatter;
import com.tuya.sdk.bluetooth.ByteUtils;
import com.tuya.sdk.bluetooth.ByteUtils2;

import java.io.Serializable;

public class BLEDevInfoBean implements Serializable {
    /**
     * Field widths in block order; their sum, 2+2+1+6+32 = 43, is the number of bytes the
     * constructor consumes.
     */
    public static final int LENGTH_DEVIVE_VERSION = 2;
    public static final int LENGTH_PROTOCAL_VERSION = 2;
    public static final int LENGTH_FLAG = 1;
    public static final int LENGTH_RANDOM = 6;
    public static final int LENGTH_AUTH_KEY = 32;


    //2 byte
    public byte[] deviceVersion = new byte[LENGTH_DEVIVE_VERSION];
    //2 byte
    public byte[] protocalVersion = new byte[LENGTH_PROTOCAL_VERSION];
    //1 byte uint
    public int flag;
    //6 byte
    public byte[] random = new byte[LENGTH_RANDOM];
    //32 byte
    public byte[] authKey = new byte[LENGTH_AUTH_KEY];


    /**
     * Copies data[offset] through data[offset+42], so data must hold at least offset+43 bytes or
     * an ArrayIndexOutOfBoundsException is thrown. Each index i goes to a field by comparing it
     * with running sums of the widths: with offset 4, deviceVersion gets data[4..5],
     * protocalVersion data[6..7], flag data[8], random data[9..14] and authKey data[15..46].
     */
    public BLEDevInfoBean(byte[] data, int offset) {
        int length = LENGTH_DEVIVE_VERSION + LENGTH_PROTOCAL_VERSION + LENGTH_FLAG + LENGTH_RANDOM + LENGTH_AUTH_KEY;
        for (int i = 0; i < length; i++) {
            if (i < LENGTH_DEVIVE_VERSION) {
                this.deviceVersion[i] = data[i + offset];
            } else if (i < LENGTH_DEVIVE_VERSION + LENGTH_PROTOCAL_VERSION) {
                this.protocalVersion[i - LENGTH_DEVIVE_VERSION] = data[i + offset];
            } else if (i < LENGTH_DEVIVE_VERSION + LENGTH_PROTOCAL_VERSION + LENGTH_FLAG) {
                this.flag = data[i + offset];
            } else if (i < LENGTH_DEVIVE_VERSION + LENGTH_PROTOCAL_VERSION + LENGTH_FLAG + LENGTH_RANDOM) {
                // Subtracting the widths of the earlier fields maps i to a position inside this
                // field, e.g. i = 5 becomes random[0].
                this.random[i - LENGTH_DEVIVE_VERSION - LENGTH_PROTOCAL_VERSION - LENGTH_FLAG] = data[i + offset];
            } else if (i < LENGTH_DEVIVE_VERSION + LENGTH_PROTOCAL_VERSION + LENGTH_FLAG + LENGTH_RANDOM + LENGTH_AUTH_KEY) {
                this.authKey[i - LENGTH_DEVIVE_VERSION - LENGTH_PROTOCAL_VERSION - LENGTH_FLAG - LENGTH_RANDOM] = data[i + offset];
            }
        }
    }

    /**
     * Getters return the stored arrays themselves, so a caller that changes the returned bytes
     * changes this bean.
     */
    public byte[] getDeviceVersion() {
        return deviceVersion;
    }

    public void setDeviceVersion(byte[] deviceVersion) {
        this.deviceVersion = deviceVersion;
    }

    public String getDeviceVersionString() {
        return ByteHexFormatter.parseVersion(deviceVersion);
    }

    public byte[] getProtocalVersion() {
        return protocalVersion;
    }

    public void setProtocalVersion(byte[] protocalVersion) {
        this.protocalVersion = protocalVersion;
    }

    public String getProtocalVersionString() {
        return ByteHexFormatter.parseVersion(protocalVersion);
    }

    public int getFlag() {
        return flag;
    }

    public void setFlag(int flag) {
        this.flag = flag;
    }

    public byte[] getRandom() {
        return random;
    }

    public void setRandom(byte[] random) {
        this.random = random;
    }

    public byte[] getAuthKey() {
        return authKey;
    }

    public void setAuthKey(byte[] authKey) {
        this.authKey = authKey;
    }

    /**
     * Two views of the same key: its bytes decoded as UTF-8 text here, and as a hex string in the
     * next method.
     */
    public String getAuthKeyString() {
        return ByteUtils.decodeUtf8(getAuthKey());
    }

    public String getAuthKeyHexString() {
        return ByteUtils2.bytesToHex(getAuthKey());
    }

    @Override
    public String toString() {
        return "BLEDevInfoBean{" +
                "deviceVersion=" + getDeviceVersionString() +
                ", protocalVersion=" + getProtocalVersionString() +
                ", flag=" + flag +
                ", random=" + ByteHexFormatter.toHexString(getRandom()) +
                ", authKey=***" +
                ", raw authKey=***" +
                '}';
    }
}
