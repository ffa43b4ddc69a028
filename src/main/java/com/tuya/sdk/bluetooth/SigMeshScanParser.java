/*
 * Builds search results for SIG mesh devices from raw advertisement bytes. An advertisement is a
 * run of fields, each a length byte followed by that many bytes: a type byte, then data.
 * parseSigMeshDevice fills the bean from the service data and attaches a beacon from
 * parseMeshBeacon. parseMeshBeacon finds the type 0x2B field through hasMeshServiceData and
 * extractMeshServiceData, then picks a beacon class by its first byte. findAdStructure is a
 * general lookup by field type.
 */
package com.tuya.sdk.bluetooth;

import com.tuya.sdk.sigmesh.bean.SecureNetworkBeacon;
import com.tuya.sdk.sigmesh.bean.UnprovisionedBeacon;
import com.tuya.smart.android.blemesh.bean.MeshBeacon;
import com.tuya.smart.android.blemesh.bean.SearchDeviceBean;
import com.tuya.smart.android.blemesh.bean.SigMeshSearchDeviceBean;
import com.tuya.smart.android.common.utils.L;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

public class SigMeshScanParser {
    public static final String LOG_TAG = "sig_ble_search";

    public static SearchDeviceBean parseSigMeshDevice(byte[] scanRecord, byte[] serviceData, String address, String curDiscoverName, int rssi) {
        SigMeshSearchDeviceBean searchDeviceBean = new SigMeshSearchDeviceBean();
        searchDeviceBean.setType(1);
        searchDeviceBean.setMacAdress(address);
        searchDeviceBean.setScanRecord(scanRecord);
        searchDeviceBean.setRssi(rssi);
        searchDeviceBean.setMeshBeacon(parseMeshBeacon(scanRecord));
        searchDeviceBean.setMeshName(curDiscoverName);
        // The 16 bytes are 6 of MAC, 2 of header and 8 of product id. Anything shorter makes the
        // method return null, even though the bean is already filled.
        if (serviceData != null && serviceData.length >= 16) {
            int i = 0;
            byte[] mac = new byte[6];
            byte[] ttHeadByte = new byte[2];
            byte[] pidByte = new byte[8];
            System.arraycopy(serviceData, i, mac, 0, mac.length);
            i += mac.length;
            System.arraycopy(serviceData, i, ttHeadByte, 0, ttHeadByte.length);
            i += ttHeadByte.length;
            System.arraycopy(serviceData, i, pidByte, 0, pidByte.length);
            String macStr = HexFormatter.toSeparatedHexString(mac, ":");
            // The header bytes are swapped into hex, so {0x01, 0x02} gives the category "0201".
            String ttHead = String.format("%02x", ttHeadByte[1] & 0xff) + String.format("%02x", ttHeadByte[0] & 0xff);
            String pidkey = HexFormatter.bytesToString(pidByte);
            L.d(LOG_TAG, "mac:" + macStr + "  type:" + ttHead + "  pidkey:" + pidkey);
            searchDeviceBean.setProductId(pidByte);
            searchDeviceBean.setCategory(ttHead);
        } else {
            return null;
        }
        return searchDeviceBean;
    }

    /**
     * Skips each field by its data size (length minus one). For example, in
     * {02,01,06,03,03,AA,BB}, a search for type 0x03 skips one data byte and returns {AA,BB}. A
     * zero length byte gives null, and a length of 1 gives an empty array.
     */
    public static byte[] findAdStructure(int type, byte[] scanRecord) {
        if (scanRecord == null) return null;
        ByteBuffer buffer = ByteBuffer.wrap(scanRecord);
        try {
            // runs until a match, a zero length or the end of the buffer
            while (true) {
                int length = buffer.get() & 0xFF;
                if (length <= 0) return null;
                int adType = buffer.get() & 0xFF;
                byte[] data = new byte[length - 1];
                if (adType == type) {
                    buffer.get(data);
                    return data;
                } else {
                    buffer.get(data);
                }
            }
        } catch (BufferUnderflowException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static MeshBeacon parseMeshBeacon(byte[] scanRecord) {
        if (scanRecord != null) {
            byte[] serviceData = extractMeshServiceData(scanRecord);
            if (serviceData == null) return null;
            else {
                // serviceData holds at least one byte, because extractMeshServiceData returns null
                // for a field with no data.
                switch (serviceData[0]) {
                    case 0x00:
                        return new UnprovisionedBeacon(serviceData);
                    case 0x01:
                        return new SecureNetworkBeacon(serviceData);
                    default:
                        return null;
                }
            }
        }
        return null;
    }

    /**
     * Returns the data bytes of the first 0x2B field after its type byte, or null. Throws only on
     * a null array.
     */
    public static byte[] extractMeshServiceData(byte[] advertisement)
            throws IllegalArgumentException {
        if (advertisement != null) {
            //We store the service data to be returned
            byte[] meshBeaconData = null;

            //Check if advertisement contains service data
            if (hasMeshServiceData(advertisement)) {
                //We start parsing the advertisement
                int index = 0;

                // The loop needs both a length and a type byte. A zero length byte only advances
                // by one here, but hasMeshServiceData has already returned false on any zero
                // length met before a 0x2B field.
                while (index + 1 < advertisement.length) {
                    int fieldLength = toUnsigned(advertisement[index]);
                    int fieldName = toUnsigned(advertisement[index + 1]);

                    //Check if field contains service data
                    if (fieldName == 0x2B) {
                        // A field with no data or running past the end of the array gives null
                        // rather than a partial copy.
                        if (fieldLength <= 1 || index + 1 + fieldLength > advertisement.length) {
                            return null;
                        }
                        meshBeaconData = new byte[fieldLength - 1];
                        ByteBuffer buffer = ByteBuffer.wrap(advertisement);
                        buffer.position(index + 2);
                        buffer.get(meshBeaconData, 0, fieldLength - 1);
                        return meshBeaconData;
                    }

                    // For example, in {02,01,06,04,2B,00,AA,BB} the first field moves index to 3.
                    // There 4 + 4 = 8 fits, and {00,AA,BB} is returned, an unprovisioned beacon.
                    index = index + fieldLength + 1;
                }
            }
            return null;
        } else {
            throw new IllegalArgumentException("Advertisement data cannot be null");
        }
    }

    public static int toUnsigned(byte b) {
        return b & 0xFF;
    }

    public static boolean hasMeshServiceData(byte[] advertisement)
            throws IllegalArgumentException {
        if (advertisement != null) {

            int index = 0;
            // Returns false at a zero length byte or at a length byte with no type byte after it.
            // It returns true on the first 0x2B type, even when that field's data would not fit.
            while (index < advertisement.length) {
                int length = toUnsigned(advertisement[index]);
                if (length == 0 || index + 1 >= advertisement.length) {
                    return false;
                }
                int type = toUnsigned(advertisement[index + 1]);

                //Check if field contains mesh service data
                if (type == 0x2B) {
                    return true;
                }

                index = index + length + 1;
            }
        } else {
            throw new IllegalArgumentException("Advertisement data cannot be null");
        }
        return false;
    }
}
