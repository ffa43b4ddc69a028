/*
 * Reads a fixed-layout mesh advertisement into a SearchDeviceBean: a mesh name structure, a second
 * structure whose length sets later offsets, a 6-byte address, then company id, status, mesh
 * address, product id and a two-character version. Offsets after the name depend on the name
 * length, so each field's position is computed from the one before. Any out-of-range read returns
 * null.
 */
package com.tuya.sdk.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.text.TextUtils;

import com.tuya.smart.android.blemesh.bean.SearchDeviceBean;

public class SearchBeanParser {

    public final static String BLE_SEARCH_TAG = "ble_search";
    public final static int LENGTH_FIELD_INDEX = 3;
    public static final int MESH_NAME_LENGTH = 16;
    public static final int MAC_LENGTH = 6;
    public static final int PRODUCT_ID_LENGTH = 8;

    /**
     * device.getAddress() runs before the try block, so a null device throws NullPointerException
     * instead of returning null.
     */
    public static SearchDeviceBean parseSearchDevice(BluetoothDevice device, byte[] scanRecord, int rssi) {

        return parseSearchDevice(device,scanRecord,device.getAddress(),device.getName(),rssi);

    }

    public static SearchDeviceBean parseSearchDevice(BluetoothDevice device, byte[] scanRecord, String address, String name, int rssi) {

        if(TextUtils.equals(name,"out_of_mesh")&&scanRecord==null){
            return null;
        }

        if(null == scanRecord) {
            return null;
        }
        try {

            // Byte 3 is the name structure's length, including its type byte; the name starts at
            // byte 5 and must be 0 to 16 bytes, copied into a zero-filled 16-byte buffer.
            int lengthField = scanRecord[LENGTH_FIELD_INDEX] & 0xFF;
            int meshNamelength = lengthField - 1;
            if (meshNamelength > MESH_NAME_LENGTH || meshNamelength < 0) {
                return null;
            }
            byte[] meshNameBytes = new byte[MESH_NAME_LENGTH];
            System.arraycopy(scanRecord, 5, meshNameBytes, 0, meshNamelength);

            int macTs = 6;
            // This is the length byte of the structure after the name: a 8-byte name gives index
            // 13.
            int index = LENGTH_FIELD_INDEX + meshNamelength + 2;
            int macLength = (scanRecord[index] & 0xFF) - 1;
            if (macLength <= 0) {
                return null;
            }
            byte[] macBytes = new byte[macLength];
            System.arraycopy(scanRecord, index + 2, macBytes, 0, macLength);

            byte[] macAdressBytes = new byte[MAC_LENGTH];
            // With index 13 and macLength 10, the 6-byte address is read from bytes 29 to 34 and
            // dataIndex becomes 35.
            System.arraycopy(scanRecord, macLength + index + macTs, macAdressBytes, 0, MAC_LENGTH);
            int dataIndex = macLength + index + macTs + MAC_LENGTH;
            // The company id is read high byte first from the next two bytes.
            int companyIdentifer = ((scanRecord[dataIndex++] << 8) + (scanRecord[dataIndex++] & 0xFF));
            int status = scanRecord[dataIndex++] & 0xFF;

            // The mesh address is little-endian and masked to 16 bits: bytes 01 80 give 0x8001.
            int meshAddress = ((scanRecord[dataIndex++] & 0xFF) + (scanRecord[dataIndex++] << 8)) & 0xFFFF;

            byte[] productIdBytes = new byte[PRODUCT_ID_LENGTH];
            System.arraycopy(scanRecord, dataIndex, productIdBytes, 0, PRODUCT_ID_LENGTH);

            int versionIndex = dataIndex + PRODUCT_ID_LENGTH;
            byte[] version = new byte[3];
            System.arraycopy(scanRecord, versionIndex, version, 0, 2);

            // The two version bytes are shown as characters joined by a dot: '1' and '2' give
            // "1.2".
            String versionName = String.valueOf(new StringBuffer().append((char) scanRecord[versionIndex]).append('.').append((char) scanRecord[++versionIndex]).toString());

            SearchDeviceBean bean = new SearchDeviceBean();
            bean.setMeshName(StringBytesUtil.bytesToTrimmedString(meshNameBytes));
            bean.setRssi(rssi);
            if (device != null) {
                bean.setDevice(device);
            }
            bean.setScanRecord(scanRecord);
            bean.setMacAdress(address);
            bean.setVendorId(companyIdentifer);
            bean.setMeshAddress(meshAddress);
            bean.setStatus(status);
            bean.setVersion(versionName);
            bean.setProductId(productIdBytes);
            return bean;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

    }
}
