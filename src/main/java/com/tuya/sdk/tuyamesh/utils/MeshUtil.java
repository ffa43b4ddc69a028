/*
 * Converts between device beans. Scan results are merged into blue-mesh and SIG-mesh beans, and a
 * stored device is turned back into a search bean with a formatted MAC and a mesh address taken
 * from its node id. Helpers format MACs, reorder a product code and parse hex node ids with a
 * fallback of 0.
 */
package com.tuya.sdk.tuyamesh.utils;

import android.text.TextUtils;

import com.tuya.sdk.bluemesh.mesh.utils.ByteUtils;
import com.tuya.sdk.sigmesh.bean.ProvisionedMeshNode;
import com.tuya.sdk.sigmesh.bean.TuyaSigMeshBean;
import com.tuya.sdk.sigmesh.util.SigMeshUtil;
import com.tuya.sdk.tuyamesh.TuyaBlueMeshBean;
import com.tuya.smart.android.blemesh.bean.SearchDeviceBean;
import com.tuya.smart.android.common.utils.L;
import com.tuya.smart.sdk.bean.DeviceBean;
import com.tuya.smart.sdk.bean.SigMeshBean;

public class MeshUtil {

    /**
     * Writes vendor id, MAC, session key and status into the passed bean and returns that same
     * bean.
     */
    public static TuyaBlueMeshBean toTuyaBlueMeshBean(TuyaBlueMeshBean blueMeshBean, SearchDeviceBean searchDeviceBean) {
        blueMeshBean.setVendorId(searchDeviceBean.getVendorId());
        blueMeshBean.setMacAdress(searchDeviceBean.getMacAdress());
        blueMeshBean.setSessionKey(searchDeviceBean.getSessionKey());
        blueMeshBean.setStatus(searchDeviceBean.getStatus());
        return blueMeshBean;
    }

    public static TuyaSigMeshBean toTuyaSigMeshBean(SigMeshBean sigMeshBean, SearchDeviceBean searchDeviceBean, DeviceBean deviceBean) {
        // Without a deviceBean, node id "00" and an empty device key are used.
        String nodeId = "00";
        String deviceKey = "";
        if (deviceBean != null) {
            nodeId = deviceBean.getNodeId();
            deviceKey = deviceBean.getDevKey();
        }

        // A key stored as the literal text "null" is also treated as empty.
        if (TextUtils.equals(deviceKey, "null")) {
            L.e("MeshUtil", "deviceKey is null");
            deviceKey = "";
        }

        ProvisionedMeshNode node = ProvisionedMeshNode.createDefaultMeshNode(searchDeviceBean.getMeshName(),
                searchDeviceBean.getMacAdress(),
                sigMeshBean.getName(),
                ByteUtils.hexToInt(nodeId),
                SigMeshUtil.toByteArray(deviceKey),
                SigMeshUtil.toByteArray(sigMeshBean.getAppkey()));
        TuyaSigMeshBean tuyaSigMeshBean = new TuyaSigMeshBean(sigMeshBean, node);
        tuyaSigMeshBean.setMacAdress(searchDeviceBean.getMacAdress());
        tuyaSigMeshBean.setStatus(searchDeviceBean.getStatus());
        return tuyaSigMeshBean;
    }


    /**
     * devBean must be non-null, and only the MAC and the mesh address are filled.
     */
    public static SearchDeviceBean toTuyaSearchDeviceBean(DeviceBean devBean) {
        SearchDeviceBean searchDeviceBean = new SearchDeviceBean();
        searchDeviceBean.setMacAdress(initMac(devBean.getMac()));
        searchDeviceBean.setMeshAddress(ByteUtils.hexToInt(devBean.getNodeId()));
        return searchDeviceBean;
    }

    // turns a 12-char MAC into colon-separated upper case; other lengths are returned as is
    public static String initMac(String mac) {
        if (TextUtils.isEmpty(mac)) {
            return "";
        }
        if (mac.length() == 12) {
            String newMac = "";
            // Pairs of characters are joined with colons, with none after the last pair, so
            // "a1b2c3d4e5f6" becomes "A1:B2:C3:D4:E5:F6".
            for (int i = 0; i < mac.length(); i = i + 2) {

                if (i + 2 == mac.length()) {
                    newMac = newMac + mac.substring(i, i + 2);
                } else {
                    newMac = newMac + mac.substring(i, i + 2) + ":";
                }
            }
            mac = newMac.toUpperCase();
        }
        return mac;
    }


    public static String getSigMeshProductType(String pcc) {

        if (TextUtils.isEmpty(pcc) || pcc.length() != 4) {
            return "";
        }

        // Only a 4-character code is accepted. The result is its last character followed by its
        // first, so "1203" gives "31".
        return pcc.substring(3, 4) + pcc.substring(0, 1);
    }

    public static int parseNodeIdToInt(String value) {
        try {
            // Parses base 16, so "1a" gives 26. Null or non-hex text is caught and yields 0.
            return Integer.parseInt(value, 16);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }
}
