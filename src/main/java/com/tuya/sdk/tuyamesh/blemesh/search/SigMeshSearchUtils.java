/*
 * Parses a BLE scan result into a SIG mesh search bean, copying the device, address, scan record,
 * RSSI and name, plus the mesh beacon found in the scan record. When the service data is long
 * enough, its product fields are split out: the type bytes become the category string and the
 * product-key bytes become the product id. The MAC and an ASCII rendering of the key are only
 * logged.
 */
package com.tuya.sdk.tuyamesh.blemesh.search;

import android.bluetooth.BluetoothDevice;

import com.tuya.sdk.bluemesh.mesh.utils.ByteUtils;
import com.tuya.sdk.sigmesh.util.SigMeshUtil;
import com.tuya.sdk.tuyamesh.utils.ArraysUtils;
import com.tuya.sdk.tuyamesh.utils.MeshLog;
import com.tuya.smart.android.blemesh.bean.SearchDeviceBean;
import com.tuya.smart.android.blemesh.bean.SigMeshSearchDeviceBean;

public class SigMeshSearchUtils {


    private static final String TAG = "SigMeshSearchUtils";

    /**
     * device is dereferenced before its null check, so a null device throws here.
     */
    public static SearchDeviceBean parseSearchResult(BluetoothDevice device, byte[] scanRecord, byte[] serverData, int rssi) {
        SigMeshSearchDeviceBean searchDeviceBean = new SigMeshSearchDeviceBean();
        searchDeviceBean.setType(1);
        searchDeviceBean.setDevice(device);
        searchDeviceBean.setMacAdress(device.getAddress());
        searchDeviceBean.setScanRecord(scanRecord);
        searchDeviceBean.setRssi(rssi);
        // The beacon comes from the scan record, not from the service data.
        searchDeviceBean.setMeshBeacon(SigMeshUtil.getMeshBeacon(scanRecord));
        if (device != null) {
            searchDeviceBean.setMeshName(device.getName());
        }
        // Product fields are read only when the service data has at least 16 bytes: 6 MAC, 2 type,
        // 8 product key.
        if (null != serverData && serverData.length >= 16) {
            byte[] macByte = new byte[6];
            byte[] typeByte = new byte[2];
            byte[] pidKeyByte = new byte[8];
            System.arraycopy(serverData, 0, macByte, 0, 6);
            System.arraycopy(serverData, 6, typeByte, 0, 2);
            // Bytes past the sixteenth are never read.
            System.arraycopy(serverData, 8, pidKeyByte, 0, 8);

            String mac = ArraysUtils.bytesToHexString(macByte, ":");
            // The type bytes are little-endian; bytes {0x01, 0x10} give "1001".
            String type = String.format("%02x", typeByte[1] & 0xff) + String.format("%02x", typeByte[0] & 0xff);
            // The ASCII form is used only in the log line, while the product id below keeps the
            // raw bytes.
            String pidkey = ByteUtils.byteToAsciiString(pidKeyByte);

            MeshLog.d(TAG, "mac:" + mac + "  type:" + type + "  pidkey:" + pidkey);

            searchDeviceBean.setProductId(pidKeyByte);
            searchDeviceBean.setCategory(type);
        }
        // The bean is returned whatever the service data holds, with product fields only when they
        // were parsed.
        return searchDeviceBean;
    }

}
