/*
 * Converts between JSON dp maps and compact byte payloads for mesh sub-devices. Incoming payloads
 * reach parseByOpcode, which picks a decoder by opcode. Each decoder merges the decoded values
 * into the sub-device's cached response bean, posts a device update and returns the values as
 * JSON. Outgoing JSON goes through toDpsBean or toDpsBeanAlt into parseDpsJson, which fills one
 * DpsParseBean key by key through appendDpValue or setActionCode; whichever of those builds the
 * params buffer first fixes its size, and the other then leaves the bean unchanged.
 */
package com.tuya.sdk.bluetooth;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.parser.Feature;
import com.tuya.crypto.Opcode;
import com.tuya.sdk.core.PluginManager;
import com.tuya.smart.android.blemesh.bean.DpsParseBean;
import com.tuya.smart.android.common.utils.L;
import com.tuya.smart.interior.api.ITuyaDevicePlugin;
import com.tuya.smart.interior.device.bean.DeviceRespBean;
import com.tuya.smart.sdk.bean.DeviceBean;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class ActionDpsParser extends BaseDpParser {
    public static final String TAG = "ActionParse";
    /**
     * Dps 121 to 130 and 150 carry boolean, integer or string values; 131 to 138 are action dps
     * that the encoder turns into an action code instead of a value record.
     */
    public static final String DP_121 = "121";
    public static final String DP_122 = "122";
    public static final String DP_123 = "123";
    public static final String DP_124 = "124";
    public static final String DP_125 = "125";
    public static final String DP_126 = "126";
    public static final String DP_127 = "127";
    public static final String DP_128 = "128";
    public static final String DP_129 = "129";
    public static final String DP_130 = "130";
    public static final String DP_131 = "131";
    public static final String DP_132 = "132";
    public static final String DP_133 = "133";
    public static final String DP_134 = "134";
    public static final String DP_135 = "135";
    public static final String DP_136 = "136";
    public static final String DP_137 = "137";
    public static final String DP_138 = "138";
    public static final String DP_150 = "150";

    /**
     * Reads records of dp, type, a third header byte, then the value, from at most the first ten
     * bytes. For example 79 01 00 01 00 7A 02 00 01 2C gives {"121":true,"122":300}. Returns an
     * empty string when no cached bean exists for the node.
     */
    private String parseBoolAndIntDps(String devId, byte[] data, String nodeId) {
        DeviceRespBean deviceRespBean = ((ITuyaDevicePlugin) PluginManager
                .service(ITuyaDevicePlugin.class))
                .getDataInstance().getSubDevRespBean(devId, nodeId);
        if (deviceRespBean == null) {
            return "";
        }
        int i = 0;
        Map<String, Object> map = new HashMap<>();
        int length = data == null ? 0 : data.length;
        while (i < 10 && i < length) {
            int dp = data[i++] & 0xff;
            if (dp <= 0) {
                break;
            }
            // A truncated header stops decoding but keeps the records already read.
            if (i + 2 > length) {
                break;
            }
            int type = data[i++] & 0xff;
            int dpTimeout = data[i++] & 0xff;
            // A type other than 1 or 2 consumes no value bytes, so the next pass reads its dp from
            // the following byte.
            if (type == 1) {
                if (i >= length) {
                    break;
                }
                int bool = data[i++] & 0xff;
                map.put(String.valueOf(dp), bool == 1);
                // Skips one byte after the boolean, so a boolean record spans five bytes just like
                // an integer one.
                i++;
            } else if (type == 2) {
                if (i + 2 > length) {
                    break;
                }
                int value = ((data[i++] & 0xff) << 8) + (data[i++] & 0xff);
                map.put(String.valueOf(dp), value);
            }
        }
        deviceRespBean.getDps().putAll(map);
        String dpsJsonResult = JSONObject.toJSONString(map);
        BlueMeshEventSender.postDeviceUpdate(devId, nodeId, null, -2, dpsJsonResult);
        return dpsJsonResult;
    }

    private String parseActionStatus(String devId, byte[] data, String nodeId) {
        DeviceRespBean deviceRespBean = ((ITuyaDevicePlugin) PluginManager
                .service(ITuyaDevicePlugin.class))
                .getDataInstance().getSubDevRespBean(devId, nodeId);
        if (deviceRespBean == null) {
            return "";
        }
        // At least eight status bytes are needed; shorter or missing data returns an empty string
        // and leaves the cache alone, and bytes past the eighth are ignored.
        if (data == null || data.length < 8) {
            return "";
        }
        int d1 = data[0] & 0xff;
        int d2 = data[1] & 0xff;
        int d3 = data[2] & 0xff;
        int d4 = data[3] & 0xff;
        int d5 = data[4] & 0xff;
        int d6 = data[5] & 0xff;
        int d7 = data[6] & 0xff;
        int d8 = data[7] & 0xff;
        // The first byte maps to dp 131 and so on up to the eighth to dp 138, each as an unsigned
        // 0 to 255 integer.
        String[] dpIds = {DP_131, DP_132, DP_133, DP_134, DP_135, DP_136, DP_137, DP_138};
        int[] values = {d1, d2, d3, d4, d5, d6, d7, d8};
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < dpIds.length; i++) {
            map.put(dpIds[i], values[i]);
        }
        deviceRespBean.getDps().putAll(map);
        String dpsJsonResult = JSONObject.toJSONString(map);
        L.d(TAG, "actionStatus: " + dpsJsonResult + " nodeId: " + nodeId);
        BlueMeshEventSender.postDeviceUpdate(devId, nodeId, null, -2, dpsJsonResult);
        return dpsJsonResult;
    }

    @Override
    public DpsParseBean toDpsBean(String dps) {
        return parseDpsJson(dps, (byte) 0);
    }

    @Override
    public DpsParseBean toDpsBeanAlt(String dps) {
        return parseDpsJson(dps, (byte) 0);
    }

    @Override
    public String normalizeDps(String dpsJson) {
        return dpsJson;
    }

    @Override
    public String parseByOpcode(String devId, byte dpsMode, byte[] params, String nodeId) {
        if (dpsMode == Opcode.BLE_GATT_OP_CTRL_DB.getValue()) {
            return parseActionStatus(devId, params, nodeId);
        }
        if (dpsMode == Opcode.BLE_GATT_OP_CTRL_EB.getValue()) {
            return parseBoolAndIntDps(devId, params, nodeId);
        }
        return "";
    }

    @Override
    public String describeDevice(String devId, BaseDpParser.DpsCallback callback, DeviceBean deviceBean) {
        return "";
    }

    @Override
    public DpsParseBean parseActionDp(String dp) {
        // A non-numeric dp throws NumberFormatException; dps outside 131 to 138 return null, and
        // an action dp such as 133 gives a fresh bean with params 10 85 00.
        int currentDp = Integer.parseInt(dp);
        if (currentDp >= Integer.parseInt(DP_131) && currentDp <= Integer.parseInt(DP_138)) {
            return setActionCode(null, currentDp);
        }
        return null;
    }

    @Override
    public String[] getSupportedDpIds() {
        return new String[]{DP_121, DP_122, DP_123, DP_124, DP_125, DP_126, DP_127, DP_128,
                DP_129, DP_130, DP_131, DP_132, DP_133, DP_134, DP_135,
                DP_136, DP_137, DP_138, DP_150};
    }

    private DpsParseBean parseDpsJson(String dps, byte dpsMode) {
        DpsParseBean dpsParseBean = new DpsParseBean();
        // Parsing into a LinkedHashMap keeps the JSON key order, which decides which value lands
        // in the first record slot.
        Map<String, Object> map = JSONObject.parseObject(dps, new TypeReference<LinkedHashMap<String, Object>>() {
        }, new Feature[0]);
        Set<Map.Entry<String, Object>> entries = map.entrySet();
        for (Map.Entry<String, Object> entry : entries) {
            int dp = Integer.parseInt(entry.getKey());
            if ((dp >= Integer.parseInt(DP_121) && dp <= Integer.parseInt(DP_130))
                    || dp == Integer.parseInt(DP_150)) {
                appendDpValue(dpsParseBean, dp, entry.getValue());
            } else if (dp >= Integer.parseInt(DP_131) && dp <= Integer.parseInt(DP_138)) {
                setActionCode(dpsParseBean, dp);
            }
        }
        return dpsParseBean;
    }

    /**
     * Builds a three-byte action payload: marker 0x10, the first action dp, then a second. For 131
     * then 133 the params become 10 83 85, and each further action dp overwrites the last byte
     * again. A bean already holding a ten-byte value buffer is returned as is.
     */
    private DpsParseBean setActionCode(DpsParseBean dpsParseBean, int dp) {
        if (dpsParseBean == null) {
            dpsParseBean = new DpsParseBean();
        }
        byte[] params = dpsParseBean.getParams();
        if (params == null || params.length == 0) {
            params = new byte[3];
            params[0] = 0x10;
            params[1] = (byte) (dp & 0xff);
        } else if (params.length == 3) {
            params[2] = (byte) (dp & 0xff);
        } else {
            return dpsParseBean;
        }
        dpsParseBean.setOpCode(Opcode.BLE_GATT_OP_CTRL_EA.getValue());
        dpsParseBean.setParams(params);
        return dpsParseBean;
    }

    /**
     * Writes a record of dp, type, length and value bytes into a ten-byte buffer with room for two
     * records, the first at offset 0 and a second at offset 5. For example dp 122 with 300 writes
     * 7A 02 02 01 2C.
     */
    private DpsParseBean appendDpValue(DpsParseBean dpsParseBean, int dp, Object value) {
        byte[] params = dpsParseBean.getParams();
        int index;
        if (params == null || params.length == 0) {
            index = 0;
            params = new byte[10];
        } else if (params.length == 10 && params[2] <= 2) {
            index = 5;
        } else {
            return dpsParseBean;
        }
        dpsParseBean.setOpCode(Opcode.BLE_GATT_OP_CTRL_D2.getValue());
        byte[] data;
        int dpType = 1;
        int dpLength = 1;
        if (value instanceof Boolean) {
            data = new byte[1];
            data[0] = (byte) (((Boolean) value) ? 1 : 0);
        } else if (value instanceof Integer) {
            dpType = 2;
            dpLength = 2;
            data = new byte[dpLength];
            // Only the low 16 bits are sent, big-endian, so 70000 is encoded as 0x1170.
            int val = (int) value & 0x00ffff;
            data[0] = (byte) (val >> 8);
            data[1] = (byte) (val & 0xff);
        } else if (value instanceof String) {
            dpType = 3;
            String dpValue = (String) value;
            // Strings are cut to seven characters and each char is narrowed to its low byte.
            dpLength = dpValue.length() < 7 ? dpValue.length() : 7;
            data = new byte[dpLength];
            for (int i = 0; i < dpLength; i++) {
                data[i] = (byte) dpValue.charAt(i);
            }
        } else {
            return dpsParseBean;
        }
        // Rejects a record that would overflow: at offset 5 a boolean (ending at 9) or an integer
        // (ending at 10) fits, but a string of three or more characters does not.
        if (index + 3 + dpLength > params.length) {
            return dpsParseBean;
        }
        params[index++] = (byte) (dp & 0xff);
        params[index++] = (byte) dpType;
        params[index++] = (byte) dpLength;
        for (byte datum : data) {
            params[index++] = datum;
        }
        dpsParseBean.setParams(params);
        return dpsParseBean;
    }
}
