/*
 * Static helpers that copy fields between device, search and mesh beans, turning node ids into
 * mesh addresses and bare MAC text into the colon form. createSigMeshBean builds a provisioned
 * node from the search result and device keys and wraps it with the SigMeshBean. No method keeps
 * state, so they can be called in any order.
 */
package com.tuya.sdk.bluetooth;

import android.text.TextUtils;

import com.tuya.sdk.sigmesh.bean.ProvisionedMeshNode;
import com.tuya.sdk.sigmesh.bean.TuyaSigMeshBean;
import com.tuya.smart.android.blemesh.bean.SearchDeviceBean;
import com.tuya.smart.android.common.utils.L;
import com.tuya.smart.sdk.bean.DeviceBean;
import com.tuya.smart.sdk.bean.SigMeshBean;

public class MeshBeanConverter {
    /**
     * Only the normalized MAC and the mesh address derived from the node id are filled in; every
     * other field keeps its default.
     */
    public static SearchDeviceBean toSearchDeviceBean(DeviceBean searchDeviceBean) {
        SearchDeviceBean deviceBean = new SearchDeviceBean();
        deviceBean.setMacAdress(normalizeMac(searchDeviceBean.getMac()));
        deviceBean.setMeshAddress(ByteUtils6.toMeshAddress(searchDeviceBean.getNodeId()));
        return deviceBean;
    }

    /**
     * A 12-character string gets a colon after every pair and is upper-cased, so "0a0b0c0d0e0f"
     * becomes "0A:0B:0C:0D:0E:0F"; null or empty gives "", and any other length is returned
     * unchanged.
     */
    public static String normalizeMac(String originMac) {
        if (TextUtils.isEmpty(originMac)) {
            return "";
        }
        if (originMac.length() == 12) {
            String newMac = "";

            for (int i = 0; i < originMac.length(); i += 2) {
                // The last pair, at index 10, skips the colon, so the result has no trailing
                // separator.
                if (i + 2 == originMac.length()) {
                    newMac = newMac + originMac.substring(i, i + 2);
                } else {
                    newMac = newMac + originMac.substring(i, i + 2) + ":";
                }
            }

            return newMac.toUpperCase();
        } else {
            return originMac;
        }
    }

    public static TuyaSigMeshBean createSigMeshBean(SigMeshBean sigMeshBean, SearchDeviceBean searchDeviceBean, DeviceBean deviceBean) {
        String deviceKeyStr = "";
        String nodeId = "00";
        // Without a device bean the node id stays "00" and the device key stays empty.
        if (deviceBean != null) {
            nodeId = deviceBean.getNodeId();
            deviceKeyStr = deviceBean.getDevKey();
        }

        // A key stored as the literal text "null" is treated as missing.
        if (TextUtils.equals(deviceKeyStr, "null")) {
            L.e("MeshUtil", "deviceKey is null");
            deviceKeyStr = "";
        }

        ProvisionedMeshNode node = ProvisionedMeshNode.createDefaultMeshNode(searchDeviceBean.getMeshName(), searchDeviceBean.getMacAdress(), sigMeshBean.getName(), ByteUtils6.toMeshAddress(nodeId), ByteUtils7.hexToBytes(deviceKeyStr), ByteUtils7.hexToBytes(sigMeshBean.getAppkey()));
        TuyaSigMeshBean bean = new TuyaSigMeshBean(sigMeshBean, node);
        bean.setMacAdress(searchDeviceBean.getMacAdress());
        bean.setStatus(searchDeviceBean.getStatus());
        return bean;
    }

    /**
     * Changes meshDevice in place and returns that same object.
     */
    public static MeshDeviceBean applyDeviceInfo(MeshDeviceBean meshDevice, SearchDeviceBean searchDeviceBean) {
        meshDevice.setVendorId(searchDeviceBean.getVendorId());
        meshDevice.setMacAdress(searchDeviceBean.getMacAdress());
        meshDevice.setSessionKey(searchDeviceBean.getSessionKey());
        meshDevice.setStatus(searchDeviceBean.getStatus());
        return meshDevice;
    }

    /**
     * For exactly four characters returns the last then the first, so "abcd" gives "da"; any other
     * input gives "".
     */
    public static String swapOuterChars(String input) {
        return !TextUtils.isEmpty(input) && input.length() == 4 ? input.substring(3, 4) + input.substring(0, 1) : "";
    }

    /**
     * Any parse failure, including null or a value above 7fffffff, returns 0, which cannot be told
     * apart from a parsed "0".
     */
    public static int parseHexInt(String hex) {
        try {
            return Integer.parseInt(hex, 16);
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }
}
