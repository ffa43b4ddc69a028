/*
 * Reads raw BLE advertisement bytes, which are a run of AD structures, each laid out as a length
 * byte, a type byte and length - 1 data bytes. findAdData returns the data of the first structure
 * of a requested type, while hasMeshServiceData and extractMeshServiceData look for type 0x2B.
 * parseMeshBeacon builds a beacon object from that payload, chosen by its first byte, and
 * createSigMeshDevice combines the beacon with a 16-byte device uuid to fill a
 * SigMeshSearchDeviceBean.
 */
package com.tuya.sdk.bluetooth;

import com.tuya.sdk.sigmesh.bean.SecureNetworkBeacon;
import com.tuya.sdk.sigmesh.bean.UnprovisionedBeacon;
import com.tuya.smart.android.blemesh.bean.MeshBeacon;
import com.tuya.smart.android.blemesh.bean.SearchDeviceBean;
import com.tuya.smart.android.blemesh.bean.SigMeshSearchDeviceBean;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

public class MeshAdvParser {
    public static final String SIG_BLE_SEARCH = "sig_ble_search";

    /**
     * @return null if the device uuid is missing or shorter than 16 bytes
     */
    public static SearchDeviceBean createSigMeshDevice(byte[] scanResult, byte[] deviceUuid, String macAddress, String meshName, int rssi) {
        SigMeshSearchDeviceBean deviceBean = new SigMeshSearchDeviceBean();
        deviceBean.setType(1);
        deviceBean.setMacAdress(macAddress);
        deviceBean.setScanRecord(scanResult);
        deviceBean.setRssi(rssi);
        // This may be null when the record has no 0x2B structure or has an unknown beacon type;
        // the bean then simply carries a null beacon.
        MeshBeacon meshBeacon = parseMeshBeacon(scanResult);
        deviceBean.setMeshBeacon(meshBeacon);
        deviceBean.setMeshName(meshName);
        String category;
        // The bean is built before this check, so a short uuid discards it and the caller gets
        // null rather than a partly filled bean.
        if (deviceUuid == null || deviceUuid.length < 16) {
            return null;
        }

        // The uuid is split as bytes 0-5 real MAC, 6-7 type and 8-15 product id; any bytes past
        // index 15 are ignored.
        byte[] realMac = new byte[6];
        byte[] typeBytes = new byte[2];
        byte[] productId = new byte[8];
        System.arraycopy(deviceUuid, 0, realMac, 0, 6);
        System.arraycopy(deviceUuid, 6, typeBytes, 0, 2);
        System.arraycopy(deviceUuid, 8, productId, 0, 8);
        ByteUtils.toMacString(realMac, ":");
        // The category is the two type bytes as lowercase hex with the second byte first, e.g.
        // typeBytes {0x01, 0x0a} gives "0a01".
        category = String.format("%02x", typeBytes[1] & 0xff) + String.format("%02x", typeBytes[0] & 0xff);
        ByteUtils.normalize(productId);
        deviceBean.setProductId(productId);
        deviceBean.setCategory(category);
        return deviceBean;
    }

    /**
     * Returns the data of the first AD structure whose type equals find, or null if none matches
     * before a zero length byte. Example: {0x02, 0x01, 0x06, 0x03, 0xFF, 0xAA, 0xBB, 0x00} with
     * find 0xFF skips the first structure and returns {0xAA, 0xBB}.
     */
    public static byte[] findAdData(int find, byte[] scanResult) {
        if (scanResult == null) {
            return null;
        }
        ByteBuffer buffer = ByteBuffer.wrap(scanResult);
        try {
            byte firstByte = buffer.get();
            // A zero length byte ends the scan. A record that runs out without one makes the next
            // get() throw BufferUnderflowException.
            while ((firstByte & 0xff) > 0) {
                int type = buffer.get() & 0xff;
                // The length byte counts the type byte too, so the data is length - 1 bytes, and a
                // length of 1 yields an empty array.
                byte[] result = new byte[(firstByte & 0xff) - 1];
                if (type == find) {
                    buffer.get(result);
                    return result;
                }
                buffer.get(result);
                firstByte = buffer.get();
            }
        } catch (BufferUnderflowException e) {
            // Truncated records and records with no zero terminator both end here, so null means
            // malformed as well as not found.
            e.printStackTrace();
            return null;
        }
        return null;
    }

    /**
     * Returns null for null input, for a record with no 0x2B structure, or for a first payload
     * byte other than 0 or 1.
     */
    public static MeshBeacon parseMeshBeacon(byte[] data) {
        if (data != null) {
            byte[] serviceData = extractMeshServiceData(data);
            if (serviceData == null) {
                return null;
            }
            // A value of 0 selects UnprovisionedBeacon and 1 selects SecureNetworkBeacon; both
            // receive the whole payload, including this type byte.
            byte type = serviceData[0];
            switch (type) {
                case 0:
                    return new UnprovisionedBeacon(serviceData);
                case 1:
                    return new SecureNetworkBeacon(serviceData);
                default:
                    return null;
            }
        }
        return null;
    }

    /**
     * Unlike findAdData, this walks with an index and never reads past the array. It stops at a
     * zero length byte or at a length byte in the last position, and returns null when the
     * declared payload is longer than the bytes that remain.
     */
    public static byte[] extractMeshServiceData(byte[] data) throws IllegalArgumentException {
        if (data == null) {
            throw new IllegalArgumentException("Advertisement data cannot be null");
        }

        // Pre-scans, so a record without a 0x2B structure returns null before the copying walk
        // begins.
        if (!hasMeshServiceData(data)) {
            return null;
        }

        int offset = 0;
        while (offset < data.length) {
            // length
            int length = toUnsigned(data[offset++]);
            if (length == 0 || offset >= data.length) {
                break;
            }
            // Type
            int type = toUnsigned(data[offset++]);

            // 43 (0x2B) is the mesh beacon AD type
            if (type == 43) {
                // Length counts the type byte already consumed, so the payload is length - 1 bytes.
                if (length - 1 > data.length - offset) {
                    return null;
                }
                // Copies the length - 1 payload bytes from offset.
                byte[] serviceData = new byte[length - 1];
                ByteBuffer buffer = ByteBuffer.wrap(data);
                buffer.position(offset);
                buffer.get(serviceData, 0, length - 1);
                return serviceData;
            }

            // offset already points past the type byte, so adding length - 1 lands on the next
            // length byte; e.g. length 3 at index 0 moves offset from 2 to 4.
            offset += length - 1;
        }
        return null;
    }

    public static int toUnsigned(byte b) {
        return b & 0xff;
    }

    /**
     * Returns true as soon as any structure's type byte is 0x2B, without checking that the
     * structure's data fits in the array.
     */
    public static boolean hasMeshServiceData(byte[] data) throws IllegalArgumentException {

        if (data == null) {
            throw new IllegalArgumentException("Advertisement data cannot be null");
        }

        // AD structure is <length><type><data>
        int offset = 0;
        while (offset < data.length) {
            // length
            int length = toUnsigned(data[offset++]);
            if (length == 0 || offset >= data.length) {
                break;
            }
            // Type
            int type = toUnsigned(data[offset]);

            // 43 (0x2B) is the mesh beacon AD type
            if (type == 43) {
                return true;
            }

            // The type byte was only peeked, not consumed, so offset += length jumps to the next
            // length byte. For {0x02, 0x01, 0x06, 0x04, 0x2B, ...} it reads length 2 at index 0
            // and the type at 1, then jumps to 3 and finds 0x2B at 4.
            offset += length;
        }
        return false;
    }
}
