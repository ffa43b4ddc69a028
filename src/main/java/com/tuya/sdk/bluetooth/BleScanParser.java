/*
 * Decodes one advertisement record from a mesh device into a SearchDeviceBean, using fixed
 * offsets. parseScanRecord takes the address and name from the BluetoothDevice and passes them to
 * parseScanRecordWithAddress. That method reads a length-prefixed mesh name at index 3, then a
 * length-prefixed MAC suffix. After the suffix come the MAC prefix, vendor id, status, mesh
 * address, product id and version. A failed length check, or any read past the end of the record,
 * gives null.
 */
package com.tuya.sdk.bluetooth;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.text.TextUtils;

import com.tuya.smart.android.blemesh.bean.SearchDeviceBean;
import com.tuya.smart.android.common.utils.L;

public class BleScanParser {
    public static final String LOG_TAG = "ble_search";

    public static final int PREFIX_LENGTH = 3;
    public static final int MESH_NAME_LENGTH = 16;
    public static final int MAC_LENGTH = 6;
    public static final int PRODUCT_ID_LENGTH = 8;

    /**
     * device.getName is guarded by a Bluetooth permission on Android, and the lint check for it is
     * suppressed here, so callers must already hold that permission.
     */
    @SuppressLint("MissingPermission")
    public static SearchDeviceBean parseScanRecord(BluetoothDevice device, byte[] scanRecord, int rssi) {
        String macAddress = device.getAddress();
        String deviceName = device.getName();
        return parseScanRecordWithAddress(device, scanRecord, macAddress, deviceName, rssi);
    }

    public static SearchDeviceBean parseScanRecordWithAddress(BluetoothDevice device, byte[] scanRecord, String macAddress, String deviceName, int rssi) {
        // Only this name gets an early null check and a length log. For other names, a null record
        // throws inside the try and also ends in null.
        if (TextUtils.equals(deviceName, "out_of_mesh")) {
            if (scanRecord == null) {
                return null;
            }
            L.d(LOG_TAG, macAddress + " " + "length: " + scanRecord.length);
        }
        try {

            // Byte 3 is a length that counts the byte at index 4 plus the name bytes from index 5
            // on. Masking reads it as 0 to 255.
            int prefixCount = scanRecord[PREFIX_LENGTH];
            int prefixLength = prefixCount & 0xFF;

            int meshNamePos = PREFIX_LENGTH + 1;
            // Lengths 1 to 17 are accepted, so the name copy fits the 16-byte buffer. Unused
            // buffer bytes stay zero.
            if (prefixLength - 1 > MESH_NAME_LENGTH || prefixLength - 1 < 0) {
                return null;
            }
            byte[] meshNameByte = new byte[MESH_NAME_LENGTH];
            System.arraycopy(scanRecord, meshNamePos + 1, meshNameByte, 0, prefixLength - 1);

            // The next field starts right after the name field. Its length byte also counts one
            // leading byte, so the MAC suffix is that length minus one, copied from servicePos +
            // 2.
            int servicePos = meshNamePos + prefixLength;
            int serviceLength = scanRecord[servicePos] & 0xFF;
            int macLength = serviceLength - 1;
            if (macLength <= 0) {
                L.d(LOG_TAG, "mac length is " + macLength);
                return null;
            }


            L.d(LOG_TAG, deviceName + "-->" + "   address:" + macAddress + "   " + HexFormatter.toSeparatedHexString(scanRecord, ":"));
            String meshName = HexFormatter.toTrimmedString(meshNameByte);
            L.e(LOG_TAG, "meshName:" + meshName + "  deviceName:" + deviceName);
            byte[] macSufix = new byte[macLength];
            System.arraycopy(scanRecord, servicePos + 2, macSufix, 0, macSufix.length);
            L.d(LOG_TAG, "macSuffix -->" + HexFormatter.toSeparatedHexString(macSufix, ":"));
            byte[] macPrefix = new byte[MAC_LENGTH];
            // Worked example: a name length of 9 puts servicePos at 13. A service length of 7
            // gives a 6-byte suffix at 15 to 20, then 4 skipped bytes. The MAC prefix follows at
            // 25 to 30, the vendor id at 31 and 32, status at 33, the mesh address at 34 and 35,
            // the product id at 36 to 43 and the version at 44 and 45.
            System.arraycopy(scanRecord, servicePos + macLength + 1 + 1 + 4, macPrefix, 0, 6);
            L.d(LOG_TAG, "macPrefix -->" + HexFormatter.toSeparatedHexString(macPrefix, ":"));
            int vendorIdLoc = servicePos + macLength + 1 + 1 + 4 + 6;
            // The first byte is shifted as a signed value; the second is added unsigned.
            int vendorId = (scanRecord[vendorIdLoc++] << 8) + (scanRecord[vendorIdLoc++] & 0xff);
            L.d(LOG_TAG, "vendorId -->" + HexFormatter.toEvenLengthHex(vendorId));
            int status = scanRecord[vendorIdLoc++] & 0xff;
            // Little-endian mesh address: low byte first, then the high byte, both taken as
            // unsigned.
            int meshAddress = ((scanRecord[vendorIdLoc++] & 0xff)) + ((scanRecord[vendorIdLoc++] & 0xff) << 8);
            byte[] productId = new byte[PRODUCT_ID_LENGTH];
            System.arraycopy(scanRecord, vendorIdLoc, productId, 0, 8);
            L.d(LOG_TAG, "productId -->" + HexFormatter.bytesToString(productId) + "  " + HexFormatter.toSeparatedHexString(productId, ":"));
            vendorIdLoc = vendorIdLoc + 8;
            byte[] version = new byte[3];
            System.arraycopy(scanRecord, vendorIdLoc, version, 0, 2);
            L.d(LOG_TAG, "version -->" + HexFormatter.toSeparatedHexString(version, ":"));
            StringBuffer sb = new StringBuffer();
            // Each version byte becomes one char, joined by a dot, so bytes 0x31 and 0x32 give
            // "1.2".
            char[] versionWords = new char[]{(char) scanRecord[vendorIdLoc++], '.', (char) scanRecord[vendorIdLoc++]};
            sb.append(versionWords);
            String versionStr = sb.toString();
            SearchDeviceBean searchDeviceBean = new SearchDeviceBean();
            searchDeviceBean.setMeshName(HexFormatter.toTrimmedString(meshNameByte));
            searchDeviceBean.setRssi(rssi);
            if (device != null) {
                searchDeviceBean.setDevice(device);
            }
            searchDeviceBean.setScanRecord(scanRecord);
            searchDeviceBean.setMacAdress(macAddress);
            L.d(LOG_TAG, "searchDeviceBean:" + searchDeviceBean.getMacAdress());
            searchDeviceBean.setVendorId(vendorId);
            searchDeviceBean.setMeshAddress(meshAddress);
            searchDeviceBean.setStatus(status);
            searchDeviceBean.setVersion(versionStr);
            searchDeviceBean.setProductId(productId);

            return searchDeviceBean;
        } catch (Exception e) {
            L.e(LOG_TAG, "parse scan data error");
        }
        return null;
    }
}
