/*
 * Decodes the data points a mesh node reports in a control packet, then updates that node's cached
 * state and broadcasts the change. parseMeshData accepts only the CTRL_EB opcode and hands the
 * payload to parseMeshDps. parseMeshDps first checks that the node is a known sub-device, then
 * builds a map from dp id string to Boolean or Integer. It merges that map into the cached
 * response bean, sends it as JSON through BlueMeshEventSender and returns the same JSON. The other
 * overrides return empty lists, empty strings, empty arrays or null.
 */
package com.tuya.sdk.bluetooth;

import com.alibaba.fastjson.JSONObject;
import com.tuya.crypto.Opcode;
import com.tuya.sdk.core.PluginManager;
import com.tuya.smart.android.blemesh.bean.DpsParseBean;
import com.tuya.smart.interior.api.ITuyaDevicePlugin;
import com.tuya.smart.interior.device.bean.DeviceRespBean;
import com.tuya.smart.sdk.api.bluemesh.ITuyaBlueMesh;
import com.tuya.smart.sdk.bean.DeviceBean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MeshDpsParser extends BaseDpParser {
    @Override // com.tuya.sdk.bluetooth.BaseDpParser
    public List<DpsParseBean> getDpsParseList() {
        return new ArrayList();
    }

    @Override // com.tuya.sdk.bluetooth.BaseDpParser
    public DpsParseBean parseDpsBean(String input) {
        return null;
    }

    @Override // com.tuya.sdk.bluetooth.BaseDpParser
    public DpsParseBean parseDpsResult(String input) {
        return null;
    }

    @Override // com.tuya.sdk.bluetooth.BaseDpParser
    public String parseDpsString(String input) {
        return "";
    }

    @Override // com.tuya.sdk.bluetooth.BaseDpParser
    public String[] getDpsNames() {
        return new String[0];
    }

    @Override // com.tuya.sdk.bluetooth.BaseDpParser
    public String parseMeshData(String meshId, byte opcode, byte[] data, String nodeId) {
        // Any other opcode returns an empty string, so nothing is cached or sent.
        if (opcode == Opcode.BLE_GATT_OP_CTRL_EB.getValue()) {
            return parseMeshDps(meshId, data, nodeId);
        }
        return "";
    }

    private String parseMeshDps(String meshId, byte[] data, String nodeId) {
        // An unknown node returns here, before the payload is read.
        if (((ITuyaBlueMesh) new BlueMeshClient3(meshId)).getMeshSubDevBeanByNodeId(nodeId) == null) {
            return "";
        }
        // Only entries that start before byte 10 are read, because the loop stops once offset
        // reaches 10.
        int offset = 0;
        HashMap dps = new HashMap();
        Boolean boolValue = null;
        // Each entry: dp id, dp type, one further byte, then the value
        // (type 1: one boolean byte plus one skipped byte, type 2: 16-bit big-endian int)
        while (offset < 10 && offset < data.length) {
            int typePos = offset + 1;
            int dpId = data[offset] & 255;
            // A zero dp id ends the loop, and entries read before it are still cached and sent.
            if (dpId > 0) {
                int lengthPos = typePos + 1;
                // A truncated entry also ends the loop but keeps the entries already decoded.
                if (lengthPos >= data.length) {
                    break;
                }
                int dpType = data[typePos] & 255;
                int valuePos = lengthPos + 1;
                byte dpLength = data[lengthPos];
                if (dpType == 1) {
                    if (valuePos >= data.length) {
                        break;
                    }
                    int nextPos = valuePos + 1;
                    if ((data[valuePos] & 255) == 1) {
                        boolValue = true;
                    } else {
                        boolValue = false;
                    }
                    dps.put(String.valueOf(dpId), boolValue);
                    // The next entry starts two bytes after the value byte, so payload 1,1,0,1
                    // decodes to dp 1 = true and the next entry starts at offset 5.
                    offset = nextPos + 1;
                } else if (dpType == 2) {
                    int lowPos = valuePos + 1;
                    if (lowPos >= data.length) {
                        break;
                    }
                    int high = (data[valuePos] & 255) << 8;
                    valuePos = lowPos + 1;
                    // With 2,2,0,1,44 at offset 5, high is 1<<8=256 and the result is 256+44=300,
                    // giving {"1":true,"2":300}.
                    int intValue = high + (data[lowPos] & 255);
                    dps.put(String.valueOf(dpId), Integer.valueOf(intValue));
                    offset = valuePos;
                } else {
                    // For other types only the three header bytes are skipped, and no value is
                    // read.
                    offset = valuePos;
                }
            } else {
                break;
            }
        }
        DeviceRespBean subDevRespBean = PluginManager.service(ITuyaDevicePlugin.class).getDataInstance().getSubDevRespBean(meshId, nodeId);
        if (subDevRespBean != null) {
            // putAll replaces the cached values for the same dp ids and leaves other dp ids
            // unchanged.
            subDevRespBean.getDps().putAll(dps);
        }
        String dpsJson = JSONObject.toJSONString(dps);
        BlueMeshEventSender.notifyDpsChanged(meshId, nodeId, null, -2, dpsJson);
        return dpsJson;
    }

    @Override // com.tuya.sdk.bluetooth.BaseDpParser
    public String parseMeshDevice(String meshId, BaseDpParser.DpsCallback dpsCallback, DeviceBean deviceBean) {
        // Returns an empty string without using the callback.
        return "";
    }
}
