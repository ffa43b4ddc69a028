/*
 * Extracts fields from a raw BLE advertisement record by looking up AD structures through
 * BleAdvertisementParser: Flags (0x01), the 16-bit service UUID list (0x02) and
 * manufacturer-specific data (0xFF). The constructor decodes everything once; the getters then
 * expose raw arrays, UTF-8 strings or ints. Fields whose structure is missing or too short stay
 * null or 0.
 */
package com.tuya.sdk.ble.core.bean;

import com.tuya.sdk.bluetooth.BleAdvertisementParser;
import com.tuya.sdk.bluetooth.ByteUtils;

import java.nio.ByteBuffer;

/**
 * @des 蓝牙广播扫描数据
 */
public class ScanDataBean {

    // 客户端id
    public int clientId;
    // 绑定状态
    public int bindFlag = 0;
    // 产品ID
    public byte[] productId;
    // 设备ID
    public byte[] devUuId;
    // LE Connect 标志
    public int leConnectFlag;
    // 产品 uuid
    public byte[] uuid;

    public static final int LENGTH_CLIENT_ID = 2;
    public static final int LENGTH_PRODUCT_ID = 8;
    public static final int LENGTH_DEVICE_ID = 16;


    public ScanDataBean(byte[] scanRecord) {
        byte[] leConnectRaw = BleAdvertisementParser.findAdvDataByType(0x01, scanRecord);
        byte[] deviceInfo = BleAdvertisementParser.findAdvDataByType(0xff, scanRecord);
        uuid = BleAdvertisementParser.findAdvDataByType(0x02, scanRecord);
        if (leConnectRaw != null && leConnectRaw.length > 0) {
            leConnectFlag = leConnectRaw[0] & 0xff;
        }

        if (deviceInfo != null && deviceInfo.length > 0) {
            // Bit 7 of the first manufacturer byte is the bind flag: 0x80 gives 1, 0x7F gives 0.
            bindFlag = (deviceInfo[0] >> 7) & 0x1;
        }

        // Needs 26 bytes, 2+8+16; the buffer reads them in order from the start, so the first
        // manufacturer byte, which also carries the bind bit, is part of clientId.
        if (deviceInfo != null && deviceInfo.length >= 2 + LENGTH_PRODUCT_ID + LENGTH_DEVICE_ID) {

            productId = new byte[LENGTH_PRODUCT_ID];
            devUuId = new byte[LENGTH_DEVICE_ID];
            ByteBuffer byteBuffer = ByteBuffer.wrap(deviceInfo);
            byte[] clientIdArray = new byte[LENGTH_CLIENT_ID];

            byteBuffer.get(clientIdArray);

            byteBuffer.get(productId);
            byteBuffer.get(devUuId);
            clientId = ByteUtils.bytesToBigInt(clientIdArray);
        }
    }

    public int getClientId() {
        return clientId;
    }

    public byte[] getProductId() {
        return productId;
    }

    public byte[] getDevUuId() {
        return devUuId;
    }

    /**
     * Null when the manufacturer data was shorter than 26 bytes, since productId is then never
     * set; the same holds for the device id string below.
     */
    public String getProductIdString() {
        if (getProductId() == null){
            return null;
        }
        return ByteUtils.decodeUtf8(getProductId());
    }

    public String getDevUuIdString() {
        if (getDevUuId() == null){
            return null;
        }
        return ByteUtils.decodeUtf8(getDevUuId());
    }

    public int getLeConnectFlag() {
        return leConnectFlag;
    }

    public boolean hasBind() {
        return bindFlag == 1;
    }

    /**
     * Returns -1 when the record has no 0x02 structure.
     */
    public int getUUID() {
        if (uuid == null) return -1;
        return ByteUtils.bytesToBigInt(uuid);
    }

    @Override
    public String toString() {
        return "ScanDataBean{" +
                "clientId=" + clientId +
                ", bindFlag=" + bindFlag +
                ", productId=" + getProductIdString() +
                ", devUuId=" + getDevUuIdString() +
                '}';
    }
}
