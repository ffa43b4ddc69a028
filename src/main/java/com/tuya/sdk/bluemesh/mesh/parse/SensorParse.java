/*
 * Turns sensor status notifications from mesh sub-devices into a map of values, keyed by each
 * entry's leading byte. It merges that map into the cached device state and publishes it as JSON
 * in a dp update event. Only the EB opcode does any work; the send, switch and query methods
 * return null, empty strings or empty collections.
 */
package com.tuya.sdk.bluemesh.mesh.parse;

import com.alibaba.fastjson.JSONObject;
import com.tuya.crypto.Opcode;
import com.tuya.sdk.bluemesh.interior.MeshEventSender;
import com.tuya.sdk.bluemesh.interior.TuyaCloudBlueMeshDevice;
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

public class SensorParse extends TuyaMeshParse {


    @Override
    public DpsParseBean sendParse(String s) {
        return null;
    }

    @Override
    public DpsParseBean sendGroupParse(String s) {
        return null;
    }

    @Override
    public String sendByWifiParse(String s) {
        return "";
    }

    @Override
    public String dealNotifyMessage(String id, byte opcode, byte[] payload, String address) {
        if (opcode == Opcode.BLE_GATT_OP_CTRL_EB.getValue()) {
            return statusReceiveParse(id, payload, address);
        }
        return "";
    }

    private String statusReceiveParse(String id, byte[] value, String address) {

        ITuyaBlueMesh mAbsBlueMesh = new TuyaCloudBlueMeshDevice(id);
        // A notification from a node the mesh has no sub-device for is dropped with an empty
        // result.
        DeviceBean devBean = mAbsBlueMesh.getMeshSubDevBeanByNodeId(address);
        if (devBean == null) {
            return "";
        }
        int i = 0;
        int guid;
        Map<String, Object> mapData = new HashMap<>();
        // Each entry is a key byte, a dp id byte and a length byte, followed by a value whose size
        // depends on the dp id. A zero key or a short buffer stops the scan, and a repeated key
        // overwrites the earlier value. Example: {3,1,1,1,0,4,2,2,0x01,0x2C} gives
        // {"3":true,"4":300}.
        while (i < 10) {
            guid = value[i++] & 0xff;
            if (guid <= 0) {
                break;
            }
            if (i + 2 > value.length) {
                break;
            }
            int dpId = value[i++] & 0xff;
            int dplen = value[i++] & 0xff;
            if (dpId == 1) {
                if (i >= value.length) {
                    break;
                }
                int sta = value[i++] & 0xff;
                boolean status = sta == 1;
                mapData.put(String.valueOf(guid), status);
                // Skips the byte after the one-byte status, so a dp 1 entry spans five bytes in
                // all.
                i += 1;
            } else if (dpId == 2) {
                if (i + 2 > value.length) {
                    break;
                }
                // The value is read big-endian, high byte first; dp ids other than 1 and 2 consume
                // only their three header bytes.
                int val = ((value[i++] & 0xff) << 8) + (value[i++] & 0xff);
                mapData.put(String.valueOf(guid), val);
            }
        }
        ITuyaDevicePlugin plugin = PluginManager.service(ITuyaDevicePlugin.class);
        DeviceRespBean deviceBean = plugin.getDataInstance().getSubDevRespBean(id, address);
        if (deviceBean != null) {
            // The cached dps are updated before the event below is sent.
            deviceBean.getDps().putAll(mapData);
        }
        String dps = JSONObject.toJSONString(mapData);
        MeshEventSender.meshDpUpdate(id, address, null, -2, dps);
        return dps;
    }

    @Override
    public String dealSwitchMessage(String id, DevLight devLight, DeviceBean deviceBean) {
        return "";
    }

    @Override
    public List<DpsParseBean> querySubDevStatus() {
        List<DpsParseBean> listParse = new ArrayList<>();
        return listParse;
    }

    @Override
    public String[] getDpsList() {
        return new String[0];
    }
}
