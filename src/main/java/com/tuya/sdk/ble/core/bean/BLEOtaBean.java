/*
 * Turns a 4-byte upgrade-result notification into a status bean, or into null when the bytes don't
 * match.
 */
package com.tuya.sdk.ble.core.bean;

/**
 * OTA 结果通知：
 * AA 55 FF 01 成功
 * AA 55 FF 02 失败
 */
public final class BLEOtaBean {

    public int mStatus = -1;

    public final static int STATUS_UPGRADE_SUCCESS = 0;
    public final static int STATUS_UPGRADE_FAIL = 1;

    public BLEOtaBean(int status) {
        mStatus = status;
    }

    /**
     * Only the exact header AA 55 FF followed by 01 or 02 yields a bean; AA 55 FF 02 gives
     * STATUS_UPGRADE_FAIL. A header mismatch breaks out before byte 3 is read, and any other last
     * byte leaves status at -1, so both return null, as do null input and input that is not
     * exactly 4 bytes.
     */
    public static BLEOtaBean create(byte[] data) {
        if (data == null || data.length != 4) {
            return null;
        }

        byte[] compareByte = {(byte) 0xaa, (byte) 0x55, (byte) 0xff};
        int status = -1;
        for (int i = 0; i < 4; i++) {
            if (i != 3) {
                if (compareByte[i] != data[i]) {
                    status = -1;
                    break;
                }
            } else {
                if (data[3] == 1) {
                    status = STATUS_UPGRADE_SUCCESS;
                } else if (data[3] == 2) {
                    status = STATUS_UPGRADE_FAIL;
                }
            }
        }
        if (status == -1) {
            return null;
        }
        return new BLEOtaBean(status);
    }

    public int getStatus() {
        return mStatus;
    }
}
