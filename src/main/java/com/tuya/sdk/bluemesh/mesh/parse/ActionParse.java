/*
 * Converts data points between the app's JSON form and mesh command bytes, for a device with ten
 * action points, eight state points and one mode point. Outgoing JSON goes through parse, which
 * fills one DpsParseBean with an opcode and a params array from the action or state builder.
 * Incoming notify messages are decoded into a dp map. That map is merged into the device's cached
 * dps, sent as a mesh dp update event and returned as JSON.
 */
package com.tuya.sdk.bluemesh.mesh.parse;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.tuya.crypto.Opcode;
import com.tuya.sdk.bluemesh.interior.MeshEventSender;
import com.tuya.sdk.core.PluginManager;
import com.tuya.smart.android.blemesh.bean.DpsParseBean;
import com.tuya.smart.android.common.utils.L;
import com.tuya.smart.interior.api.ITuyaDevicePlugin;
import com.tuya.smart.interior.device.bean.DeviceRespBean;
import com.tuya.smart.sdk.bean.DeviceBean;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class ActionParse extends TuyaMeshParse {

    public static final String TAG = "ActionParse";
    /**
     * parse treats every id from BLE_ACTION_1 to BLE_ACTION_10 as an action, so any id in that
     * range counts whether or not a constant names it.
     */
    public static final String BLE_ACTION_1 = "121";
    public static final String BLE_ACTION_2 = "122";
    public static final String BLE_ACTION_3 = "123";
    public static final String BLE_ACTION_4 = "124";
    public static final String BLE_ACTION_5 = "125";
    public static final String BLE_ACTION_6 = "126";
    public static final String BLE_ACTION_7 = "127";
    public static final String BLE_ACTION_8 = "128";
    public static final String BLE_ACTION_9 = "129";
    public static final String BLE_ACTION_10 = "130";
    /**
     * statusAllReceiveParse maps the n-th byte of a full report to the n-th state constant, so
     * these eight must stay in order.
     */
    public static final String BLE_STATE_1 = "131";
    public static final String BLE_STATE_2 = "132";
    public static final String BLE_STATE_3 = "133";
    public static final String BLE_STATE_4 = "134";
    public static final String BLE_STATE_5 = "135";
    public static final String BLE_STATE_6 = "136";
    public static final String BLE_STATE_7 = "137";
    public static final String BLE_STATE_8 = "138";
    /**
     * The mode point is encoded by the action builder, not the state one.
     */
    public static final String BLE_MODE = "150";

    @Override
    public DpsParseBean sendParse(String data) {
        // The pack type is 0 for both single and group sends, so both build the same payload.
        return parse(data, (byte) 0);
    }

    @Override
    public DpsParseBean sendGroupParse(String data) {
        return parse(data, (byte) 0);
    }

    @Override
    public String sendByWifiParse(String data) {
        // Wi-Fi sends get no conversion; the JSON goes out as given.
        return data;
    }

    @Override
    public String dealNotifyMessage(String meshId, byte opCode, byte[] params, String devId) {
        // Only these two opcodes are decoded; any other returns an empty string and leaves the
        // cached dps alone.
        if (opCode == Opcode.BLE_GATT_OP_CTRL_DB.getValue()) {
            return statusAllReceiveParse(meshId, params, devId);
        } else if (opCode == Opcode.BLE_GATT_OP_CTRL_EB.getValue()) {
            return statusReceiveParse(meshId, params, devId);
        }
        return "";
    }

    //单个上报动作状态
    private String statusReceiveParse(String meshId, byte[] params, String devId) {
        ITuyaDevicePlugin devicePlugin = PluginManager.service(ITuyaDevicePlugin.class);
        DeviceRespBean deviceRespBean = devicePlugin.getDataInstance().getSubDevRespBean(meshId, devId);
        // Returns an empty string without touching the cache when the device is not cached for
        // this mesh or there are no params.
        if (deviceRespBean == null || params == null) {
            return "";
        }
        int j = 0;
        int cmdId;
        int dtLen = 0;
        int dpType;
        int utc;
        Map<String, Object> dpsMap = new HashMap<>();
        // each entry: dp id, type, length, then the value bytes
        while (j < 10 && j < params.length) {
            cmdId = params[j++] & 0xff;
            // A zero id marks the end of the entries.
            if (cmdId <= 0) {
                break;
            }
            // The type and length bytes must both be present; a cut-off entry ends the scan and
            // keeps what was decoded so far.
            if (j + 2 > params.length) {
                break;
            }
            dpType = params[j++] & 0xff;
            dtLen = params[j++] & 0xff;
            // A type 1 value is one byte and is true only when it equals 1; the extra step skips
            // one more byte, so 79 01 01 01 00 yields "121": true and resumes at offset 5.
            if (dpType == 1) {
                if (j >= params.length) {
                    break;
                }
                utc = params[j++] & 0xff;
                dpsMap.put(String.valueOf(cmdId), (utc == 1));
                j++;
            } else if (dpType == 2) {
                if (j + 2 > params.length) {
                    break;
                }
                utc = (params[j++] & 0xff) << 8;
                utc = (utc + (params[j++] & 0xff));
                dpsMap.put(String.valueOf(cmdId), utc);
            }
        }
        // Decoded values overwrite same-named cached dps; the event and return value carry only
        // this message's points.
        deviceRespBean.getDps().putAll(dpsMap);
        String data = JSONObject.toJSONString(dpsMap);
        // device dp reported
        MeshEventSender.meshDpUpdate(meshId, devId, null, -2, data);
        return data;
    }

    //全部状态上报
    private String statusAllReceiveParse(String meshId, byte[] params, String devId) {
        ITuyaDevicePlugin devicePlugin = PluginManager.service(ITuyaDevicePlugin.class);
        DeviceRespBean deviceRespBean = devicePlugin.getDataInstance().getSubDevRespBean(meshId, devId);
        // Reports shorter than eight bytes are rejected before any read, and bytes past the eighth
        // are ignored.
        if (deviceRespBean == null || params == null || params.length < 8) {
            return "";
        }
        // Each byte stays an unsigned int from 0 to 255, so 01 00 ... reports "131": 1, "132": 0
        // and not booleans.
        int onOff1 = params[0] & 0xff;
        int onOff2 = params[1] & 0xff;
        int onOff3 = params[2] & 0xff;
        int onOff4 = params[3] & 0xff;
        int onOff5 = params[4] & 0xff;
        int onOff6 = params[5] & 0xff;
        int onOff7 = params[6] & 0xff;
        int onOff8 = params[7] & 0xff;

        String[] dps = {
                BLE_STATE_1,
                BLE_STATE_2,
                BLE_STATE_3,
                BLE_STATE_4,
                BLE_STATE_5,
                BLE_STATE_6,
                BLE_STATE_7,
                BLE_STATE_8
        };

        int[] ints = {onOff1, onOff2, onOff3, onOff4, onOff5, onOff6, onOff7, onOff8};
        Map<String, Object> dpsMap = new HashMap<String, Object>();
        for (int i = 0; i < dps.length; i++) {
            dpsMap.put(dps[i], ints[i]);
        }
        deviceRespBean.getDps().putAll(dpsMap);
        String data = JSONObject.toJSONString(dpsMap);
        L.d(TAG, "actionStatus: " + data + " nodeId: " + devId);
        // device dp reported
        MeshEventSender.meshDpUpdate(meshId, devId, null, -2, data);
        return data;
    }

    @Override
    public String dealSwitchMessage(String meshId, DevLight light, DeviceBean deviceBean) {
        // Switch messages produce no dp update for this device type.
        return "";
    }

    private DpsParseBean parse(String oriData, byte packType) {
        DpsParseBean dpsParseBean = new DpsParseBean();
        // A LinkedHashMap keeps the JSON key order, which decides which point lands first in the
        // payload.
        LinkedHashMap<String, Object> dps = JSONObject.parseObject(oriData, new TypeReference<LinkedHashMap<String, Object>>() {
        });
        for (Map.Entry<String, Object> entry : dps.entrySet()) {
            // Keys must be numeric or parseInt throws; ids outside the action, mode and state
            // ranges are skipped.
            int dpsId = Integer.parseInt(entry.getKey());
            if ((dpsId >= Integer.parseInt(BLE_ACTION_1) && dpsId <= Integer.parseInt(BLE_ACTION_10)) || (dpsId == Integer.parseInt(BLE_MODE))) {
                Object value = entry.getValue();
                getActionParseBean(dpsParseBean, dpsId, value);
            } else if (dpsId >= Integer.parseInt(BLE_STATE_1) && dpsId <= Integer.parseInt(BLE_STATE_8)) {
                getStateParseBean(dpsParseBean, dpsId);
            }
        }
        return dpsParseBean;
    }

    private DpsParseBean getStateParseBean(DpsParseBean dpsParseBean, int dps) {
        // Only getQueryCommand passes null here; parse always passes its own bean.
        if (dpsParseBean == null) {
            dpsParseBean = new DpsParseBean();
        }
        dpsParseBean.setOpCode(Opcode.BLE_GATT_OP_CTRL_EA.getValue());
        byte[] bytes = dpsParseBean.getParams();
        // The first state id gives 10 id 00; a second fills the last byte, and a third or later
        // overwrites it, so 131 then 132 gives 10 83 84. Params of any other length, such as an
        // action payload, are kept and only the opcode changes.
        if (bytes == null || bytes.length == 0) {
            bytes = new byte[3];
            bytes[0] = 0x10;
            bytes[1] = (byte) (dps & 0xff);
        } else {
            if (bytes.length == 3) {
                bytes[2] = (byte) (dps & 0xff);
            }
        }

        dpsParseBean.setParams(bytes);
        return dpsParseBean;
    }

    private DpsParseBean getActionParseBean(DpsParseBean dpsParseBean, int dpsId, Object value) {
        dpsParseBean.setOpCode(Opcode.BLE_GATT_OP_CTRL_D2.getValue());
        byte[] bytes = dpsParseBean.getParams();
        int index = 0;
        // The 10-byte buffer holds two entries: the first starts at offset 0 and any later one at
        // offset 5, so a third action overwrites the second. Params of any other length, such as a
        // state payload, are returned unchanged.
        if (bytes == null || bytes.length == 0) {
            bytes = new byte[10];
        } else {
            if (bytes.length != 10) {
                return dpsParseBean;
            }
            index = 5;
        }
        bytes[index++] = (byte) (dpsId & 0xff);
        byte type;
        byte length;
        byte[] ou;
        if (value instanceof Boolean) {
            type = 0x01;
            length = 0x01;
            ou = new byte[length];
            ou[0] = (byte) ((boolean) value ? 0x01 : 0x00);
        } else if (value instanceof Integer) {
            type = 0x02;
            length = 0x02;
            ou = new byte[length];
            // Only the low 16 bits are kept, high byte first: 300 becomes 01 2C and 70000 becomes
            // 11 70.
            short val = (short) ((int) value);
            ou[0] = (byte) ((val & 0xffff) >> 8);
            ou[1] = (byte) (val & 0xff);
        } else if (value instanceof String) {
            type = 0x03;
            int v = ((String) value).length();
            // The type and length bytes are not counted as room: the first entry has index 1,
            // giving min(7, 7) = 7; the second has index 6, giving 2.
            int max = Math.min(7, bytes.length - index - 2);
            // Strings are capped at 7 characters, or at the room left in the buffer, and only the
            // low byte of each char is kept.
            if (v < max) {
                length = (byte) (((String) value).length());
            } else {
                length = (byte) max;
            }
            ou = new byte[length];
            for (int i = 0; i < length; i++) {
                ou[i] = (byte) ((String) value).charAt(i);
            }
        } else {
            // Other value types return before setParams, so an id written into a fresh buffer is
            // dropped.
            return dpsParseBean;
        }
        // Example: 121 true then 122 300 gives 79 01 01 01 00 7A 02 02 01 2C.
        bytes[index++] = type;
        bytes[index++] = length;
        for (byte b : ou) {
            bytes[index++] = b;
        }
        dpsParseBean.setParams(bytes);
        return dpsParseBean;
    }

    @Override
    public DpsParseBean getQueryCommand(String dps) {
        DpsParseBean dpsParseBean = null;
        // Only state ids 131 to 138 yield a query; any other number returns null, and a
        // non-numeric string throws.
        int dpsId = Integer.parseInt(dps);
        if (dpsId >= Integer.parseInt(BLE_STATE_1) && dpsId <= Integer.parseInt(BLE_STATE_8)) {
            dpsParseBean = getStateParseBean(dpsParseBean, dpsId);
        }
        return dpsParseBean;
    }

    @Override
    public String[] getDpsList() {
        // A new array is built on each call, listing all nineteen points in id order.
        return new String[]{
                BLE_ACTION_1,
                BLE_ACTION_2,
                BLE_ACTION_3,
                BLE_ACTION_4,
                BLE_ACTION_5,
                BLE_ACTION_6,
                BLE_ACTION_7,
                BLE_ACTION_8,
                BLE_ACTION_9,
                BLE_ACTION_10,
                BLE_STATE_1,
                BLE_STATE_2,
                BLE_STATE_3,
                BLE_STATE_4,
                BLE_STATE_5,
                BLE_STATE_6,
                BLE_STATE_7,
                BLE_STATE_8,
                BLE_MODE
        };
    }

}
