/*
 * Turns a raw BLE advertisement into a ScanDeviceBean for the mesh provider, or returns null when
 * it is not a recognised mesh device. filterDevice first tries BleScanParser and returns at once
 * if the mesh name is "out_of_mesh". Otherwise filterDevice, like filterSigMeshDevice, requires
 * the advertisement to list the mesh service UUID and carry service data under it, then hands that
 * data to SigMeshScanParser. toScanDeviceBean serialises the parsed bean to JSON and sets id, mac,
 * name, config type and product id.
 */
package com.tuya.sdk.bluetooth;

import android.os.ParcelUuid;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.tuya.sdk.sigmesh.bean.ScanRecord;
import com.tuya.smart.android.ble.api.ScanDeviceBean;
import com.tuya.smart.android.blemesh.bean.SearchDeviceBean;
import com.tuya.smart.android.blemesh.bean.SigMeshSearchDeviceBean;
import com.tuya.smart.android.common.utils.L;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * @Description 过滤SigMesh设备扫描
 */
public class MeshScanFilter {

    public static final String TAG = "MeshScanFilter";

    public static final String OUT_OF_MESH_NAME = "out_of_mesh";
    public static final String CONFIG_TYPE_TOGETHER_SIG = "config_type_together_sig";
    public static final String CONFIG_TYPE_SINGLE = "config_type_single";
    public static final String CONFIG_TYPE_KEY = "configType";
    public static final String CONFIG_TYPE_TOGETHER = "config_type_together";
    public static final UUID MESH_SERVICE_UUID = UUID.fromString("00001827-0000-1000-8000-00805f9b34fb");
    /**
     * Holds the single mesh service UUID; containsAll checks that this UUID is advertised, and
     * get(0) is the service-data key.
     */
    public static List<ParcelUuid> meshServiceUuids = new ArrayList<>();

    static {
        meshServiceUuids.add(new ParcelUuid(MESH_SERVICE_UUID));
    }

    public static ScanDeviceBean filterDevice(String name, String address, int rssi, byte[] sigmeshScanRecord) {

        SearchDeviceBean bean = null;

        bean = BleScanParser.parseScanRecordWithAddress(null, sigmeshScanRecord, address, name, rssi);

        // Any other BleScanParser result, including a non-null bean with a different mesh name, is
        // discarded and the advertisement is re-parsed as SIG Mesh.
        if (null != bean && TextUtils.equals(OUT_OF_MESH_NAME, bean.getMeshName())) {
            return toScanDeviceBean(bean);
        }

        ScanRecord sigMeshScanRecord = ScanRecord.parseFromBytes(sigmeshScanRecord);

        // Both the UUID list and the service-data map must contain the mesh UUID; a record that
        // fails either check, or fails to parse, yields null.
        if (null != sigMeshScanRecord &&
                null != sigMeshScanRecord.getServiceUuids() &&
                sigMeshScanRecord.getServiceUuids().containsAll(meshServiceUuids) &&
                sigMeshScanRecord.getServiceData().containsKey(meshServiceUuids.get(0))) {

            bean = SigMeshScanParser.parseSigMeshDevice(sigmeshScanRecord, sigMeshScanRecord.getServiceData(
                    meshServiceUuids.get(0)), address, name, rssi);
            if (null == bean) {
                return null;
            }
        } else {
            return null;
        }

        L.e(TAG, "found mac:" + address + "   " + ByteUtils.bytesToHex(sigmeshScanRecord));
        L.e(TAG, "scanRecord:" + ByteUtils.bytesToHex(sigMeshScanRecord.getBytes()));
        L.e(TAG, "found sigmesh device devName:" + name + "  mac:" + address);
        return toScanDeviceBean(bean);
    }

    /**
     * Same as filterDevice but without the BleScanParser step, so every advertisement must pass
     * the SIG Mesh checks.
     */
    public static ScanDeviceBean filterSigMeshDevice(String name, String address, int rssi, byte[] scanRecord) {
        SearchDeviceBean bean = null;

        ScanRecord sigMeshScanRecord = ScanRecord.parseFromBytes(scanRecord);

        if (null != sigMeshScanRecord &&
                null != sigMeshScanRecord.getServiceUuids() &&
                sigMeshScanRecord.getServiceUuids().containsAll(meshServiceUuids) &&
                sigMeshScanRecord.getServiceData().containsKey(meshServiceUuids.get(0))) {
         bean = SigMeshScanParser.parseSigMeshDevice(scanRecord, sigMeshScanRecord.getServiceData(
                    meshServiceUuids.get(0)), address, name, rssi);
            if (null == bean) {
                return null;
            }
        } else {
            return null;
        }

        L.e(TAG, "found mac:" + address + "   " + ByteUtils.bytesToHex(scanRecord));
        L.e(TAG, "scanRecord:" + ByteUtils.bytesToHex(sigMeshScanRecord.getBytes()));
        L.e(TAG, "found sigmesh device devName:" + name + "  mac:" + address);

        return toScanDeviceBean(bean);
    }

    public static ScanDeviceBean toScanDeviceBean(SearchDeviceBean bean) {
        ScanDeviceBean scanDeviceBean = new ScanDeviceBean();
        scanDeviceBean.setId(bean.getMacAdress());
        scanDeviceBean.setData(JSON.toJSONString(bean));
        scanDeviceBean.setProviderName("MeshProvider");
        if (!TextUtils.isEmpty(bean.getMacAdress())) {
            // Colons are stripped and letters lowered, e.g. "AA:BB:CC:DD:EE:FF" becomes
            // "aabbccddeeff"; the id keeps the original form.
            scanDeviceBean.setMac(bean.getMacAdress().replace(":", "").toLowerCase());
        }

        // The vendor id is compared as uppercase hex, e.g. 0x1008 gives "1008" and matches, while
        // 8 gives "8" and does not. This gateway check is tried before the SIG Mesh bean type.
        String vendorId = Integer.toHexString(bean.getVendorId()).toUpperCase();
        if (vendorId.endsWith("08")) {
            scanDeviceBean.setConfigType(CONFIG_TYPE_SINGLE);
            scanDeviceBean.setName("New Gateway");
        } else if (bean instanceof SigMeshSearchDeviceBean) {
            scanDeviceBean.setConfigType(CONFIG_TYPE_TOGETHER_SIG);
            scanDeviceBean.setName("SIG Mesh");
        } else {
            scanDeviceBean.setConfigType(CONFIG_TYPE_TOGETHER);
            scanDeviceBean.setName("Bluetooth Device");
        }

        if (bean.getProductId()!=null) {
            scanDeviceBean.setProductId(HexFormatter.bytesToString(bean.getProductId()));
        }

        scanDeviceBean.setIsbind(false);
        return scanDeviceBean;
    }

}
