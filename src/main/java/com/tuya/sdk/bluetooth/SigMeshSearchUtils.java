/*
 * Turns one BLE scan result into a SIG mesh search bean, always filling in the device, its
 * address, the raw scan record, the signal strength and the mesh beacon taken from the scan
 * record, plus the device name. When the service data is long enough, it is then cut into MAC,
 * type and product-key fields: the type becomes the category and the key bytes become the product
 * id.
 */
package com.tuya.sdk.bluetooth;

import android.bluetooth.BluetoothDevice;

import com.tuya.sdk.sigmesh.util.SigMeshUtil;
import com.tuya.smart.android.blemesh.bean.SearchDeviceBean;
import com.tuya.smart.android.blemesh.bean.SigMeshSearchDeviceBean;

public class SigMeshSearchUtils {

    public static final String TAG = "SigMeshSearchUtils";

    /**
     * bluetoothDevice.getAddress() is called before the null check below, so that check never
     * guards anything.
     */
    public static SearchDeviceBean createSigMeshBean(BluetoothDevice bluetoothDevice, byte[] data, byte[] serviceData, int rssi) {
        SigMeshSearchDeviceBean result = new SigMeshSearchDeviceBean();
        result.setType(1);
        result.setDevice(bluetoothDevice);
        result.setMacAdress(bluetoothDevice.getAddress());
        result.setScanRecord(data);
        result.setRssi(rssi);
        result.setMeshBeacon(SigMeshUtil.getMeshBeacon(data));
        if (bluetoothDevice != null) {
            result.setMeshName(bluetoothDevice.getName());
        }
        //校验，长度必须 >=16
        if (serviceData == null || serviceData.length < 16) {
            // Shorter or absent service data returns the bean with no category or product id set.
            return result;
        }
        //前6个字节是mac
        final int macSize = 6;
        //第7 ，8字节是类型
        final int typeSize = 2;
        //后面8个字节是pid key
        final int pidSize = 8;
        byte[] mac = new byte[macSize];
        byte[] type = new byte[typeSize];
        byte[] pidkey = new byte[pidSize];
        System.arraycopy(serviceData, 0, mac, 0, 6);
        System.arraycopy(serviceData, 6, type, 0, typeSize);
        // Only bytes 0 to 15 are read, and anything after them is ignored.
        System.arraycopy(serviceData, 8, pidkey, 0, pidSize);
        String macHex = ByteUtils8.toHexString(mac, ":");
        // The two type bytes are read little-endian; bytes {0x01, 0x02} give the category "0201".
        String typeHex = new StringBuilder().append(String.format("%02x", type[1] & 0xFF)).append(String.format("%02x", type[0] & 0xFF)).toString();
        String pidKeyHex = HexFormatter.bytesToString(pidkey);
        MeshLogger.logDebug(TAG, "mac:" + macHex + "  type:" + typeHex + "  pidkey:" + pidKeyHex);

        // The raw eight key bytes are stored, not their formatted string, which only feeds the log
        // line.
        result.setProductId(pidkey);
        result.setCategory(typeHex);
        return result;


    }
}
