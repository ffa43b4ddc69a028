/*
 * Translates between the JSON data-point maps used by the app and the byte commands and reports of
 * an electrician-type mesh sub-device. For outgoing commands, parseDp lets the base parser try
 * first, then buildPowerBean walks the JSON keys and hands each one to a builder that yields a
 * DpsParseBean holding an opcode and parameter bytes. For incoming data, parseReceive routes by
 * opcode and first byte to the status, countdown or local-timer report parser. Each of those
 * writes decoded values into the shared DeviceRespBean cached for the sub-node, calls
 * MeshDpsNotifier and returns the same JSON. Status bits from both reports and stored status pass
 * through collectStatusMap, which keeps only the keys whose bit is set in an indicator mask.
 */
package com.tuya.sdk.bluetooth;

import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.parser.Feature;
import com.tuya.crypto.Opcode;
import com.tuya.sdk.core.PluginManager;
import com.tuya.smart.android.blemesh.bean.DpsParseBean;
import com.tuya.smart.android.common.utils.L;
import com.tuya.smart.interior.api.ITuyaDevicePlugin;
import com.tuya.smart.interior.device.bean.DeviceRespBean;
import com.tuya.smart.sdk.api.bluemesh.ITuyaBlueMesh;
import com.tuya.smart.sdk.bean.DeviceBean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ElectricianMeshDpsParser extends BaseMeshDpsParser {
    public static final String TAG = "TuyaMeshParse";
    /**
     * Data-point keys as JSON strings. Keys 42 to 47 form a contiguous range that buildPowerBean
     * tests numerically, so any key whose number falls in 42..47 is routed to buildStatusBean.
     */
    public static final String DP_POWER = "1";
    public static final String DP_COUNT_DOWN = "41";
    public static final String DP_LOCAL_TIMER = "48";
    public static final String DP_TIMER_REPORT = "49";
    public static final String DP_STATUS_42 = "42";
    public static final String DP_STATUS_43 = "43";
    public static final String DP_STATUS_44 = "44";
    public static final String DP_STATUS_45 = "45";
    public static final String DP_STATUS_46 = "46";
    public static final String DP_STATUS_47 = "47";

    @Override
    public DpsParseBean parseDp(String paramString) {
        // The base parser gets the first chance. Only when it returns null is the JSON decoded
        // here, with 0 as the trailing byte of a power command.
        DpsParseBean dpsParseBean = super.parseDp(paramString);
        if (dpsParseBean == null) {
            dpsParseBean = buildPowerBean(paramString, (byte) 0);
        }
        return dpsParseBean;
    }

    @Override
    public DpsParseBean parseDpAlt(String jsonParamString) {
        return parseDp(jsonParamString);
    }

    @Override
    public List<DpsParseBean> buildQueryBeans() {
        // Appends a parameterless EA query to whatever list the base parser returns;
        // buildQueryBean builds the same bean for key 41.
        List<DpsParseBean> list = super.buildQueryBeans();
        DpsParseBean dpsParseBean = new DpsParseBean();
        dpsParseBean.setOpCode(Opcode.BLE_GATT_OP_CTRL_EA.getValue());
        dpsParseBean.setParams(new byte[0]);
        list.add(dpsParseBean);
        return list;
    }

    @Override
    public String normalizeData(String paramString) {
        return paramString;
    }

    @Override
    public String parseReceive(String meshId, byte paramByte, byte[] paramArrayOfbyte, String nodeId) {
        // A DB opcode carries a status report, while an EB opcode is split by its first byte: 1
        // for countdown, 2 for local timer. Any other opcode, a null or empty EB payload, or
        // another first byte returns an empty string and updates nothing.
        if (paramByte == Opcode.BLE_GATT_OP_CTRL_DB.getValue()) {
            return parseStatusReport(meshId, paramArrayOfbyte, nodeId);
        }
        if (paramByte == Opcode.BLE_GATT_OP_CTRL_EB.getValue() && paramArrayOfbyte != null && paramArrayOfbyte.length > 0) {
            if (paramArrayOfbyte[0] == 1) {
                return parseCountDownReport(meshId, paramArrayOfbyte, nodeId);
            }
            if (paramArrayOfbyte[0] == 2) {
                return parseLocalTimerReport(meshId, paramArrayOfbyte, nodeId);
            }
        }
        return "";
    }

    @Override
    public DpsParseBean buildQueryBean(String paramString) {
        DpsParseBean dpsParseBean = null;
        // Only key 41 has a query; every other key returns null.
        if ("41".equals(paramString)) {
            dpsParseBean = new DpsParseBean();
            dpsParseBean.setOpCode(Opcode.BLE_GATT_OP_CTRL_EA.getValue());
            dpsParseBean.setParams(new byte[0]);
        }
        return dpsParseBean;
    }

    @Override
    public String buildStatusReport(String paramString, BaseMeshDpsParser.DeviceStatus devicesModel, DeviceBean paramDeviceBean) {
        int i = devicesModel.getStatus();
        String[] keys = {DP_STATUS_42, DP_STATUS_43, DP_STATUS_44, DP_STATUS_45, DP_STATUS_46, DP_STATUS_47};
        // Bits 7 down to 2 of the stored status become the flags for 42 to 47 in order. For
        // example, status 0xA0 (1010 0000) gives 42=1, 43=0, 44=1 and 0 for the rest.
        int[] values = {i >> 7 & 0x1, i >> 6 & 0x1, i >> 5 & 0x1, i >> 4 & 0x1, i >> 3 & 0x1, i >> 2 & 0x1};
        DeviceRespBean deviceRespBean = PluginManager.service(ITuyaDevicePlugin.class)
                .getDataInstance().getSubDevRespBean(paramString, paramDeviceBean.getNodeId());
        // The category code decides how many of these flags are kept. A code starting with 03
        // gives mask 0xE0, so only 42, 43 and 44 reach the map and the cached dps.
        Map<String, Object> result = collectStatusMap(toLeadingBitsMask(MeshCategoryUtil.getCategoryCode(paramDeviceBean.getCategory())),
                keys, values, deviceRespBean);

        // Power ends true once any collected flag is true and stays false for an empty map. The
        // cast is sound because collectStatusMap stores only Booleans.
        boolean powerFlag = false;
        for (Map.Entry<String, Object> item : result.entrySet()) {
            if (!powerFlag && !((Boolean) item.getValue())) {
                powerFlag = false;
                continue;
            }
            powerFlag = true;
        }
        // Power is written to both the cached dps and the returned map, so the JSON carries key 1
        // next to the status keys.
        deviceRespBean.getDps().put(DP_POWER, powerFlag);
        result.put(DP_POWER, powerFlag);
        return JSONObject.toJSONString(result);
    }


    @Override
    public String[] getSupportedDps() {
        // Keys this parser claims to handle: power, countdown, the six status flags, local timer
        // and timer report.
        return new String[]{"1", "41", "42", "43", "44", "45", "46", "47", "48", "49"};
    }

    private DpsParseBean buildPowerBean(String jsonParamString, byte paramByte) {
        DpsParseBean dpsParseBean = new DpsParseBean();
        // Entries are visited in JSON order, and each recognised key replaces the bean built so
        // far, so with several keys the last one usually wins. Key 1 instead sets the opcode and
        // params on whichever bean is current. An empty JSON object returns a bean with no opcode
        // or params set.
        LinkedHashMap<String, Object> linkedHashMap = JSONObject.parseObject(jsonParamString, new TypeReference<LinkedHashMap<String, Object>>() {
        }, new Feature[0]);
        for (Map.Entry<String, Object> entry : linkedHashMap.entrySet()) {
            if (TextUtils.equals(entry.getKey(), DP_POWER)) {
                // The value must be a JSON boolean or the cast fails. True sends 1,0,paramByte and
                // false sends 0,0,paramByte.
                boolean paramBoolean = ((Boolean) entry.getValue()).booleanValue();
                dpsParseBean.setOpCode(Opcode.BLE_GATT_OP_CTRL_D0.getValue());
                if (paramBoolean) {
                    dpsParseBean.setParams(new byte[]{1, 0, paramByte});
                    continue;
                }
                dpsParseBean.setParams(new byte[]{0, 0, paramByte});
                continue;
            }
            if (TextUtils.equals(entry.getKey(), DP_COUNT_DOWN)) {
                dpsParseBean = buildCountDownBean((String) entry.getValue());
                continue;
            }
            // Reached only after keys 1 and 41 were ruled out. Any key from 42 to 47 re-parses the
            // whole JSON in buildStatusBean, so all status keys go out in one command. A
            // non-numeric key throws NumberFormatException here.
            if (Integer.parseInt(entry.getKey()) >= Integer.parseInt(DP_STATUS_42) && Integer.parseInt(entry.getKey()) <= Integer.parseInt(DP_STATUS_47)) {
                dpsParseBean = buildStatusBean(jsonParamString);
                continue;
            }
            if (TextUtils.equals(entry.getKey(), DP_LOCAL_TIMER)) {
                dpsParseBean = buildLocalTimerBean((String) entry.getValue());
                continue;
            }
            if (TextUtils.equals(entry.getKey(), DP_TIMER_REPORT)) {
                dpsParseBean = buildSingleValueBean((String) entry.getValue());
            }
        }
        return dpsParseBean;
    }

    private DpsParseBean buildLocalTimerBean(String timerStr) {
        // The timer string must be exactly 16 characters, or null is returned. Characters 0 to 3
        // are single decimal digits, 4 to 7 a decimal number, and 8 to 15 a binary repeat mask.
        if (timerStr.length() != 16) {
            return null;
        }
        DpsParseBean dpsParseBean = new DpsParseBean();
        dpsParseBean.setOpCode(Opcode.BLE_GATT_OP_CTRL_E2.getValue());
        int mode = Integer.parseInt(timerStr.substring(0, 1));
        int control = Integer.parseInt(timerStr.substring(1, 2));
        int timeLimit = Integer.parseInt(timerStr.substring(2, 3));
        int time = Integer.parseInt(timerStr.substring(3, 4));
        // Leading zeros are stripped; when all four characters are zeros this leaves an empty
        // string, which is replaced by 0.
        String s = timerStr.substring(4, 8).replaceFirst("^0*", "");
        int ext = Integer.parseInt(TextUtils.isEmpty(s) ? "0" : s) & 0xFFFF;
        // Parsed in base 2, so eight characters give 0 to 255 and fit one byte.
        int repeat = Integer.parseInt(timerStr.substring(8, 16), 2);

        // Example: "1100004500000011" gives mode 1, control 1, timeLimit 0, time 0, ext 45 and
        // repeat 3, so params become -15,1,1,0,0,45,0,3.
        byte[] params = new byte[8];
        params[0] = -15;
        params[1] = (byte) (mode & 0xFF);
        params[2] = (byte) (control & 0xFF);
        params[3] = (byte) (timeLimit & 0xFF);
        params[4] = (byte) (time & 0xFF);
        // 16-bit value, low byte first
        params[5] = (byte) (ext & 0xFF);
        params[6] = (byte) ((ext >> 8) & 0xFF);
        params[7] = (byte) (repeat & 0xFF);
        dpsParseBean.setParams(params);
        return dpsParseBean;
    }

    private String parseLocalTimerReport(String devId, byte[] response, String nodeId) {
        // At least 8 bytes are needed. Byte 0 is the subtype already tested in parseReceive, bytes
        // 1 to 4 are appended as signed decimal numbers, bytes 5 and 6 form the 16-bit value, and
        // byte 7 is the repeat mask. An unknown node also returns empty.
        if (response == null || response.length < 8) {
            return "";
        }
        ITuyaBlueMesh blueMesh = new BlueMeshManager(devId);
        if (blueMesh.getMeshSubDevBeanByNodeId(nodeId) == null) {
            return "";
        }
        StringBuffer localTimeReport = new StringBuffer();
        localTimeReport.append(response[1]);
        localTimeReport.append(response[2]);
        localTimeReport.append(response[3]);
        localTimeReport.append(response[4]);
        // bytes 5 and 6 hold a 16-bit value, low byte first
        int i = (response[6] << 8 & '\uffff') + (response[5] & 255);
        localTimeReport.append(String.format("", new Object[]{Integer.valueOf(i)}));
        localTimeReport.append(String.format("", new Object[]{Long.valueOf(Long.parseLong(Long.toString(response[7] & 255, 2)))}));
        L.d(TAG, "eleLocalTimerReceiveParse:" + localTimeReport.toString());
        DeviceRespBean deviceRespBean = PluginManager.service(ITuyaDevicePlugin.class).getDataInstance().getSubDevRespBean(devId, nodeId);
        // The cache is updated only when a bean exists for the node, but the JSON is still sent to
        // the notifier and returned.
        if (deviceRespBean != null) {
            deviceRespBean.getDps().put(DP_TIMER_REPORT, localTimeReport.toString());
        }
        Map<String, Object> dps = new HashMap();
        dps.put(DP_TIMER_REPORT, localTimeReport.toString());
        String dpsJson = JSONObject.toJSONString(dps);
        MeshDpsNotifier.notifyDpsUpdate(devId, nodeId, null, -2, dpsJson);
        return dpsJson;
    }

    private DpsParseBean buildCountDownBean(String jsonParamString) {
        DpsParseBean dpsParseBean = new DpsParseBean();
        dpsParseBean.setOpCode(Opcode.BLE_GATT_OP_CTRL_D2.getValue());
        StringBuffer stringBuffer = new StringBuffer();
        // Input is read in 5-character groups and any remainder is ignored. A group starting with
        // 1 is enabled and its next four characters are a decimal time turned into binary. Any
        // other group contributes twelve zero bits.
        for (int i = 0; i < jsonParamString.length() / 5; i++) {
            int paramInt = i * 5;
            String paramString = jsonParamString.substring(paramInt, paramInt + 5);
            L.d(TAG, "paramCountDown:" + paramString);
            if (paramString.startsWith("1")) {
                stringBuffer.append("1");
                String binaryString = Integer.toBinaryString(Integer.parseInt(paramString.substring(1, 5)));
                L.d(TAG, "time:" + binaryString);
                stringBuffer.append(String.format("", new Object[]{Long.parseLong(binaryString)}));
                continue;
            }
            stringBuffer.append("000000000000");
        }
        // The bit string is cut into 8-bit chunks, with trailing bits short of a full byte
        // dropped. Nine bytes hold 72 bits, six of the twelve-bit groups, and any unused tail
        // stays zero.
        byte[] arrayOfByte = new byte[9];
        for (int paramByte = 0; paramByte < stringBuffer.length() / 8; paramByte++) {
            int paramInt = paramByte * 8;
            arrayOfByte[paramByte] = Long.valueOf(stringBuffer.substring(paramInt, paramInt + 8), 2).byteValue();
        }
        dpsParseBean.setParams(arrayOfByte);
        return dpsParseBean;
    }

    private String parseCountDownReport(String devId, byte[] response, String nodeId) {
        ITuyaBlueMesh blueMesh = new BlueMeshManager(devId);
        if (blueMesh.getMeshSubDevBeanByNodeId(nodeId) == null) {
            return "";
        }
        StringBuffer countDownBinary = new StringBuffer();
        // Each byte after the subtype is turned into binary text. A response holding only the
        // subtype yields an empty countdown string that is still cached and notified.
        for (int b = 1; b < response.length; b++) {
            countDownBinary.append(String.format("", new Object[]{Long.parseLong(Long.toString(response[b] & 255, 2))}));
        }
        L.d(TAG, "parse byte to 2 string:" + countDownBinary.toString());
        StringBuffer countDownValidTime = new StringBuffer();
        // Read back in 12-bit groups, matching the twelve zero bits of buildCountDownBean. A
        // leading 1 means enabled, followed by an 11-bit time; "100000101101" gives time 45. Other
        // groups append "00000", and any partial group at the end is dropped.
        for (int i = 0; i < countDownBinary.length() / 12; i++) {
            int paramInt = i * 12;
            String dpBean = countDownBinary.substring(paramInt, paramInt + 12);
            if (dpBean.startsWith("1")) {
                int dpState = Integer.parseInt(dpBean.substring(1, 12), 2);
                countDownValidTime.append("1");
                countDownValidTime.append(String.format("", new Object[]{dpState}));
                continue;
            }
            countDownValidTime.append("00000");
        }
        L.d(TAG, "eleCountDownReceiveParse:" + countDownValidTime.toString());
        DeviceRespBean deviceRespBean = PluginManager.service(ITuyaDevicePlugin.class).getDataInstance().getSubDevRespBean(devId, nodeId);
        if (deviceRespBean != null) {
            deviceRespBean.getDps().put(DP_COUNT_DOWN, countDownValidTime.toString());
        }
        Map<String, Object> dps = new HashMap();
        dps.put(DP_COUNT_DOWN, countDownValidTime.toString());
        String dpsJson = JSONObject.toJSONString(dps);
        MeshDpsNotifier.notifyDpsUpdate(devId, nodeId, null, -2, dpsJson);
        return dpsJson;
    }

    private DpsParseBean buildSingleValueBean(String paramString) {
        DpsParseBean dpsParseBean = new DpsParseBean();
        dpsParseBean.setOpCode(Opcode.BLE_GATT_OP_CTRL_EA.getValue());
        // Two constant bytes followed by the value parsed as decimal and truncated to a byte, so
        // "300" becomes 44. A non-numeric value throws.
        dpsParseBean.setParams(new byte[]{16, 2, (byte) Integer.parseInt(paramString)});
        return dpsParseBean;
    }

    private DpsParseBean buildStatusBean(String jsonParams) {
        DpsParseBean dpsParseBean = new DpsParseBean();
        LinkedHashMap<String, Object> linkedHashMap = JSONObject.parseObject(jsonParams, new TypeReference<LinkedHashMap<String, Object>>() {
        }, new Feature[0]);
        // Each status key present sets its flag to 0 or 1 and records its index, so the last
        // params byte tells the device which flags were actually supplied. Absent keys send 0 with
        // their index bit clear. For example, {"42":true,"44":false} gives params 1,1,0,0,0,0,0
        // and a last byte of 0xA0.
        MeshStatusBits meshStatusBits = new MeshStatusBits();
        dpsParseBean.setOpCode(Opcode.BLE_GATT_OP_CTRL_E2.getValue());
        for (Map.Entry<String, Object> entry : linkedHashMap.entrySet()) {
            if (TextUtils.equals(entry.getKey(), DP_STATUS_42)) {
                meshStatusBits.flag42 = ((Boolean) entry.getValue()).booleanValue() ? 1 : 0;
                meshStatusBits.addFlagIndex(MeshStatusBits.indexOf42());
                continue;
            }
            if (TextUtils.equals(entry.getKey(), DP_STATUS_43)) {
                meshStatusBits.flag43 = ((Boolean) entry.getValue()).booleanValue() ? 1 : 0;
                meshStatusBits.addFlagIndex(MeshStatusBits.indexOf43());
                continue;
            }
            if (TextUtils.equals(entry.getKey(), DP_STATUS_44)) {
                meshStatusBits.flag44 = ((Boolean) entry.getValue()).booleanValue() ? 1 : 0;
                meshStatusBits.addFlagIndex(MeshStatusBits.indexOf44());
                continue;
            }
            if (TextUtils.equals(entry.getKey(), DP_STATUS_45)) {
                meshStatusBits.flag45 = ((Boolean) entry.getValue()).booleanValue() ? 1 : 0;
                meshStatusBits.addFlagIndex(MeshStatusBits.indexOf45());
                continue;
            }
            if (TextUtils.equals(entry.getKey(), DP_STATUS_46)) {
                meshStatusBits.flag46 = ((Boolean) entry.getValue()).booleanValue() ? 1 : 0;
                meshStatusBits.addFlagIndex(MeshStatusBits.indexOf46());
                continue;
            }
            if (TextUtils.equals(entry.getKey(), DP_STATUS_47)) {
                meshStatusBits.flag47 = ((Boolean) entry.getValue()).booleanValue() ? 1 : 0;
                meshStatusBits.addFlagIndex(MeshStatusBits.indexOf47());
            }
        }
        byte[] p1 = meshStatusBits.toParams();
        dpsParseBean.setParams(p1);
        return dpsParseBean;
    }

    private String parseStatusReport(String devId, byte[] raw, String subNodeId) {
        // Seven bytes are needed. Bytes 0 to 5 are the values for 42 to 47 and byte 6 is the
        // indicator. For example, raw 1,0,1,0,0,0,0xA0 keeps only 42 and 44, both true, so power
        // is true.
        if (raw == null || raw.length < 7) {
            return "";
        }
        DeviceRespBean deviceRespBean = PluginManager.service(ITuyaDevicePlugin.class)
                .getDataInstance().getSubDevRespBean(devId, subNodeId);
        // Without a cached bean for the node, nothing is decoded or notified.
        if (deviceRespBean == null) {
            return "";
        }
        int f7 = raw[0] & 0xFF;
        int f6 = raw[1] & 0xFF;
        int f5 = raw[2] & 0xFF;
        int f4 = raw[3] & 0xFF;
        int f3 = raw[4] & 0xFF;
        int f2 = raw[5] & 0xFF;
        int f1 = raw[6] & 0xFF;

        String[] keys = {DP_STATUS_42, DP_STATUS_43, DP_STATUS_44, DP_STATUS_45, DP_STATUS_46, DP_STATUS_47};
        int[] values = {f7, f6, f5, f4, f3, f2};

        Map<String, Object> result = collectStatusMap(f1, keys, values, deviceRespBean);

        // power is on when any reported status is true
        boolean powerFlag = false;
        for (Map.Entry<String, Object> item : result.entrySet()) {
            if (!powerFlag && !((Boolean) item.getValue())) {
                powerFlag = false;
                continue;
            }
            powerFlag = true;
        }
        deviceRespBean.getDps().put(DP_POWER, powerFlag);
        result.put(DP_POWER, powerFlag);

        String json = JSONObject.toJSONString(result);
        L.d(TAG, "eleStatus: " + json + " nodeId: " + subNodeId);
        MeshDpsNotifier.notifyDpsUpdate(devId, subNodeId, null, -2, json);
        return json;
    }

    private Map<String, Object> collectStatusMap(int indicator, String[] keys, int[] flags, DeviceRespBean deviceRespBean) {
        Map<String, Object> map = new HashMap<String, Object>();
        // Each key has a fixed bit, from 0x80 for 42 down to 0x04 for 47. A value is kept only
        // when its bit is set in indicator and the value is exactly 0 or 1, so any other byte is
        // dropped silently. Accepted values go to both the cache and the returned map, which may
        // end up empty.
        for (int i0 = 0; i0 < keys.length; i0++) {
            String k = keys[i0];
            int v = flags[i0];
            int mask = 0xFF;
            switch (k) {
                case DP_STATUS_42: mask = 0x80; break;
                case DP_STATUS_43: mask = 0x40; break;
                case DP_STATUS_44: mask = 0x20; break;
                case DP_STATUS_45: mask = 0x10; break;
                case DP_STATUS_46: mask = 0x08; break;
                case DP_STATUS_47: mask = 0x04; break;
                default: mask = 0xFF; break;
            }
            if ((indicator & mask) == mask) {
                if (v == 0) {
                    deviceRespBean.getDps().put(k, false);
                    map.put(k, false);
                } else if (v == 1) {
                    deviceRespBean.getDps().put(k, true);
                    map.put(k, true);
                }
            }
        }
        return map;
    }

    private int toLeadingBitsMask(String category) {
        // Category prefixes 01 to 06 set that many leading bits; 04 gives 0xF0, enabling 42 to 45.
        // Any other prefix gives 0, so no flag is kept and power becomes false.
        if (category.startsWith("01")) return 0x80;
        if (category.startsWith("02")) return 0xC0;
        if (category.startsWith("03")) return 0xE0;
        if (category.startsWith("04")) return 0xF0;
        if (category.startsWith("05")) return 0xF8;
        if (category.startsWith("06")) return 0xFC;
        return 0x00;
    }

    /**
     * Collects the six status flags and the indexes of those supplied. Indexes 0 to 5 correspond
     * to params[1] to params[6] in toParams.
     */
    public static class MeshStatusBits {
        public static final int INDEX_42 = 0;
        public static final int INDEX_43 = 1;
        public static final int INDEX_44 = 2;
        public static final int INDEX_45 = 3;
        public static final int INDEX_46 = 4;
        public static final int INDEX_47 = 5;

        public int flag42;
        public int flag43;
        public int flag44;
        public int flag45;
        public int flag46;
        public int flag47;

        public static int indexOf42() { return INDEX_42; }
        public static int indexOf43() { return INDEX_43; }
        public static int indexOf44() { return INDEX_44; }
        public static int indexOf45() { return INDEX_45; }
        public static int indexOf46() { return INDEX_46; }
        public static int indexOf47() { return INDEX_47; }

        public byte[] toParams() {
            byte[] params = new byte[8];
            // Byte 0 is a constant 1, bytes 1 to 6 are the flag values, and byte 7 holds the
            // supplied-index bits, from index 0 in bit 7 down to index 5 in bit 2.
            params[0] = (byte) 1;
            params[1] = (byte) (flag42 & 0xFF);
            params[2] = (byte) (flag43 & 0xFF);
            params[3] = (byte) (flag44 & 0xFF);
            params[4] = (byte) (flag45 & 0xFF);
            params[5] = (byte) (flag46 & 0xFF);
            params[6] = (byte) (flag47 & 0xFF);
            byte[] flags = new byte[6];
            for (int index : indexes) {
                flags[index] = (byte) 1;
            }
            params[7] = packBits(flags);
            return params;
        }

        public ArrayList<Integer> indexes = new ArrayList<Integer>();

        public void addFlagIndex(int index) {
            indexes.add(index);
        }

        /**
         * Uses the same packing as the last byte of toParams but over eight slots, so indexes 6
         * and 7 would land in bits 1 and 0.
         */
        public byte packIndexBits() {
            byte[] tmp = new byte[8];
            for (int index : indexes) {
                tmp[index] = (byte) 1;
            }
            return packBits(tmp);
        }

        // packs one flag per element into a byte, first element in the highest bit
        public static byte packBits(byte[] arr) {
            // Addition acts as a bitwise OR here only because each element is 0 or 1 and lands on
            // its own bit. For example, 1,0,1 gives 0x80 + 0x20 = 0xA0, which is -96 as a byte.
            byte acc = (byte) 0;
            for (int i = 0; i < arr.length; i++) {
                byte b = arr[i];
                acc = (byte) (acc + (byte) ((b << (7 - i)) & 0xFF));
            }
            return (byte) (acc & 0xFF);
        }
    }
}
