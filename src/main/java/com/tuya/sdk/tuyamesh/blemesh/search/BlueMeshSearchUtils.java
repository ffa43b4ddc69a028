/*
 * Parses a BLE advertisement into a SearchDeviceBean by walking fixed and length-prefixed offsets
 * in the raw scan record. The public entry reads address and name from the device, so it needs a
 * non-null device, and the private worker does the parsing. A null record, a failed length check
 * or any out-of-range read yields null instead of a bean, since every exception is caught.
 */
package com.tuya.sdk.tuyamesh.blemesh.search;

import android.bluetooth.BluetoothDevice;
import android.text.TextUtils;

import com.tuya.sdk.tuyamesh.constant.MeshConstant;
import com.tuya.sdk.tuyamesh.utils.StringUtils;
import com.tuya.smart.android.blemesh.bean.SearchDeviceBean;

public class BlueMeshSearchUtils {

    private final static String TAG = "ble_search";

    private final static int MESH_NAME_POS = 3;
    private final static int MESH_NAME_MAX_LENGTH = 16;

    private final static int MAC_PREFIX_LENGTH = 6;
    private final static int PRODUCT_ID_LENGTH = 8;

    public static SearchDeviceBean parseSearchResult(BluetoothDevice device, byte[] scanRecord, int rssi) {
        return parseSearchResult(device, scanRecord, device.getAddress(), device.getName(), rssi);
    }

    private static SearchDeviceBean parseSearchResult(BluetoothDevice device, byte[] scanRecord, String address, String devName, int rssi) {
        // 过滤出厂名称且没有scanRecord的
        if (TextUtils.equals(devName, MeshConstant.MESH_DEFAULT_FACTORY_NAME) && scanRecord == null) {
            return null;
        }

        try {
            if (scanRecord == null) {
                return null;
            }

            // 解析mesh名称
            int meshNameLen = (scanRecord[MESH_NAME_POS] & 0xFF) - 1;
            if (meshNameLen > MESH_NAME_MAX_LENGTH || meshNameLen < 0) {
                return null;
            }
            // The buffer is always 16 bytes, so a shorter name leaves zero bytes after it.
            byte[] meshName = new byte[MESH_NAME_MAX_LENGTH];
            System.arraycopy(scanRecord, MESH_NAME_POS + 2, meshName, 0, meshNameLen);

            // 解析ShortId
            int macSuffixPos = MESH_NAME_POS + meshNameLen + 1 + 1;
            int macSuffixLen = (scanRecord[macSuffixPos] & 0xFF) - 1;
            if (macSuffixLen <= 0) {
                return null;
            }
            byte[] macSuffix = new byte[macSuffixLen];
            System.arraycopy(scanRecord, macSuffixPos + 2, macSuffix, 0, macSuffixLen);

            // 解析Mac Address
            int macPrefixPos = macSuffixPos + macSuffixLen + 1 + 1 + 4;
            byte[] macAddress = new byte[MAC_PREFIX_LENGTH];
            System.arraycopy(scanRecord, macPrefixPos, macAddress, 0, macAddress.length);

            // 匹配vendorId、status、meshAddress、ProductId、version；
            int position = macPrefixPos + MAC_PREFIX_LENGTH;
            int vendorId = (scanRecord[position++] << 8) + (scanRecord[position++] & 0xFF);
            int status = scanRecord[position++] & 0xFF;
            // meshAddress is read low byte first, unlike vendorId, and masked to 16 bits, so bytes
            // 0x34 0x12 give 0x1234.
            int meshAddress = ((scanRecord[position++] & 0xFF) + (scanRecord[position++] << 8)) & 0xFFFF;
            byte[] productId = new byte[PRODUCT_ID_LENGTH];
            System.arraycopy(scanRecord, position, productId, 0, productId.length);

            position = position + productId.length;
            //协议版本以3个字节表示，其中第1个字节+“.”+第2个字节组成协议版本号
            byte[] versions = new byte[3];

            System.arraycopy(scanRecord, position, versions, 0, versions.length - 1);

            StringBuffer sbu = new StringBuffer();
            // Each of the two version bytes is cast straight to a char, so the bytes are used as
            // character codes on either side of the dot.
            sbu.append(new char[]{(char) scanRecord[position++], '.', (char) scanRecord[position++]});
            String version = sbu.toString();
            SearchDeviceBean searchDeviceBean = new SearchDeviceBean();
            searchDeviceBean.setMeshName(StringUtils.bytesToString(meshName));
            searchDeviceBean.setRssi(rssi);
            if (device != null) {
                searchDeviceBean.setDevice(device);
            }
            searchDeviceBean.setScanRecord(scanRecord);
            searchDeviceBean.setMacAdress(address);
            searchDeviceBean.setVendorId(vendorId);
            searchDeviceBean.setMeshAddress(meshAddress);
            searchDeviceBean.setStatus(status);
            searchDeviceBean.setVersion(version);
            searchDeviceBean.setProductId(productId);
            return searchDeviceBean;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
