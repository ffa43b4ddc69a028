/*
 * Translates light data points between the JSON form used by the app and the byte commands of a
 * Bluetooth mesh light, in both directions. Outgoing JSON goes through parseDpJson. parseLightDps
 * then picks one command per call: a switch frame, a mode frame, a custom-scene frame from
 * parseCustomModeDp, or a colour frame built by LightFrame. sendByWifiParse instead rewrites the
 * JSON with a field mask under DP 108. Incoming notify bytes reach dealNotifyMessage, which
 * decodes them with rgbwcToDp or parseCustomModeToDp, merges the result into the node's cached
 * DeviceRespBean and posts a device update. Mode names, scene indices and custom DP ids share one
 * numbering, kept by the four mapping methods.
 */
package com.tuya.sdk.bluetooth;

import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.tuya.crypto.Opcode;
import com.tuya.sdk.bluemesh.mesh.parse.TuyaMeshParse;
import com.tuya.sdk.core.PluginManager;
import com.tuya.smart.android.blemesh.bean.DpsParseBean;
import com.tuya.smart.android.common.utils.L;
import com.tuya.smart.interior.api.ITuyaDevicePlugin;
import com.tuya.smart.interior.device.bean.DeviceRespBean;
import com.tuya.smart.sdk.api.IResultCallback;
import com.tuya.smart.sdk.bean.DeviceBean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Overrides the TuyaMeshParse hooks sendParse, sendGroupParse, dealNotifyMessage, getQueryCommand,
 * sendByWifiParse, getDpsList and dealSwitchMessage; every other method here is a private helper.
 */
public class LightDpParser extends TuyaMeshParse {

    public static final String LOG_TAG = "LightParse";

    /**
     * Data point ids as they appear as JSON keys; ids 111 to 118 carry custom scene payloads and
     * pair with scene_1 to scene_8 through customKeyToIndex.
     */
    public static final String DP_SWITCH = "1";
    public static final String DP_PERCENT = "4";
    public static final String DP_BRIGHTNESS = "3";
    public static final String DP_HUE = "101";
    public static final String DP_SATURATION = "102";
    public static final String DP_VALUE = "103";
    public static final String DP_WARM_WHITE = "104";
    public static final String DP_COLD_WHITE = "105";
    public static final String DP_WORK_MODE = "106";
    public static final String DP_108 = "108";
    public static final String DP_MODE = "109";
    public static final String DP_110 = "110";
    public static final String DP_CUSTOM_MODE_1 = "111";
    public static final String DP_CUSTOM_MODE_2 = "112";
    public static final String DP_CUSTOM_MODE_3 = "113";
    public static final String DP_CUSTOM_MODE_4 = "114";
    public static final String DP_CUSTOM_MODE_5 = "115";
    public static final String DP_CUSTOM_MODE_6 = "116";
    public static final String DP_CUSTOM_MODE_7 = "117";
    public static final String DP_CUSTOM_MODE_8 = "118";
    /**
     * These names are the values of DP 109, mapped to frame indices by modeNameToIndex.
     */
    public static final String MODE_WHITE = "white";
    public static final String MODE_COLOUR = "colour";
    public static final String SCENE_1 = "scene_1";
    public static final String SCENE_2 = "scene_2";
    public static final String SCENE_3 = "scene_3";
    public static final String SCENE_4 = "scene_4";
    public static final String SCENE_5 = "scene_5";
    public static final String SCENE_6 = "scene_6";
    public static final String SCENE_7 = "scene_7";
    public static final String SCENE_8 = "scene_8";

    /**
     * Collects the colour and white fields of one E2 frame plus the list of fields that were set;
     * only listed fields are flagged in the mask byte, while unset fields are still sent as 0.
     */
    public static class LightFrame {
        /**
         * Each index is a bit position in the mask counted from the top: index 0 sets 0x80 and
         * index 6 sets 0x02; no constant maps to bit 0x01.
         */
        public static final int INDEX_HUE = 0;
        public static final int INDEX_SATURATION = 1;
        public static final int INDEX_VALUE = 2;
        public static final int INDEX_WARM_WHITE = 3;
        public static final int INDEX_COLD_WHITE = 4;
        public static final int INDEX_BRIGHTNESS = 5;
        public static final int INDEX_MODE = 6;

        /**
         * Duplicates just set the same bit again, so repeats and order don't change the mask; an
         * index outside 0 to 7 makes toBytes and getPackedBits throw
         * ArrayIndexOutOfBoundsException.
         */
        public ArrayList<Integer> indices = new ArrayList<>();

        /**
         * Only the low 8 bits of each field are sent, so 300 goes out as 44.
         */
        public int hue;
        public int saturation;
        public int value;
        public int warmWhite;
        public int coldWhite;
        public int brightness;
        public int workMode;

        public static int getWarmWhiteIndex() {
            return INDEX_WARM_WHITE;
        }

        public static int getColdWhiteIndex() {
            return INDEX_COLD_WHITE;
        }

        public static int getBrightnessIndex() {
            return INDEX_BRIGHTNESS;
        }

        public static int getHueIndex() {
            return INDEX_HUE;
        }

        public static int getSaturationIndex() {
            return INDEX_SATURATION;
        }

        public static int getValueIndex() {
            return INDEX_VALUE;
        }

        public static int getModeIndex() {
            return INDEX_MODE;
        }

        /**
         * Sums bits[i] shifted to position 7 - i, e.g. {1,0,0,0,0,1,0,0} gives 0x80 + 0x04 = 0x84;
         * entries should be 0 or 1 and the array at most 8 long.
         */
        public static byte packBits(byte[] bits) {
            byte result = 0;
            // 高位在前：下标 0 对应最高位
            for (int i = 0; i < bits.length; i++) {
                result += (byte) (((bits[i]) << (7 - i)) & 0xFF);
            }
            return (byte) (result & 0xFF);
        }

        /**
         * Builds the 9-byte E2 payload: a fixed 0x09, the seven fields in index order with hue
         * first and work mode last, then the mask. Example: brightness 200 alone gives 09 00 00 00
         * 00 00 C8 00 04.
         */
        public byte[] toBytes() {
            byte[] data = new byte[9];
            data[0] = (byte) 0x09;
            data[1] = (byte) (hue & 0xFF);
            data[2] = (byte) (saturation & 0xFF);
            data[3] = (byte) (value & 0xFF);
            data[4] = (byte) (warmWhite & 0xFF);
            data[5] = (byte) (coldWhite & 0xFF);
            data[6] = (byte) (brightness & 0xFF);
            data[7] = (byte) (workMode & 0xFF);

            byte[] select = new byte[8];
            for (int index : indices) {
                select[index] = 1;
            }

            data[8] = packBits(select);
            return data;
        }

        public void addIndex(int index) {
            indices.add(index);
        }

        /**
         * Same mask as byte 8 of toBytes without the field bytes; sendByWifiParse stores it under
         * DP 108.
         */
        public byte getPackedBits() {
            byte[] select = new byte[8];
            for (int index : indices) {
                select[index] = 1;
            }

            return packBits(select);
        }
    }

    /**
     * Returns at most one command, chosen by the first deciding entry: switch gives a D0 frame
     * {on, 0, op}, a non-empty custom DP 111 to 118 gives an F2 frame, DP 4 gives a white frame,
     * and any other key except 109 and 110 builds an E2 colour frame from the whole map. Mode only
     * sets an E2 {0x0A, index} frame and keeps looking, so a later colour key replaces it. An
     * empty map returns a bean with no opcode.
     */
    private DpsParseBean parseLightDps(String dps, byte op) {
        DpsParseBean deviceDps = new DpsParseBean();
        LinkedHashMap<String, Object> map = parseDpJson(dps);
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            if (TextUtils.equals(entry.getKey(), DP_SWITCH)) { //开关
                // Values are cast directly, so DP 1 must be a JSON boolean and numeric DPs must
                // arrive as Integer, or a ClassCastException is thrown.
                boolean isOn = (boolean) entry.getValue();
                deviceDps.setOpCode(Opcode.BLE_GATT_OP_CTRL_D0.getValue());
                if (isOn) {
                    deviceDps.setParams(new byte[]{(byte) 0x01, (byte) 0x00, op});
                } else {
                    deviceDps.setParams(new byte[]{(byte) 0x00, (byte) 0x00, op});
                }
                return deviceDps;
            }
            if (TextUtils.equals(entry.getKey(), DP_MODE)) { //模式
                String mode = String.valueOf(entry.getValue());
                deviceDps.setOpCode(Opcode.BLE_GATT_OP_CTRL_E2.getValue());
                // An unknown mode name leaves the E2 opcode set but no params.
                byte dpMode = modeNameToIndex(mode);
                if (dpMode != -1) {
                    deviceDps.setParams(new byte[]{(byte) 0x0A, dpMode});
                }
                continue;
            }
            // Keys are parsed as integers here, so a non-numeric key other than 1 and 109 throws
            // NumberFormatException.
            if (Integer.parseInt(entry.getKey()) >= Integer.parseInt(DP_CUSTOM_MODE_1)
                    && Integer.parseInt(entry.getKey()) <= Integer.parseInt(DP_CUSTOM_MODE_8)) {
                String value = String.valueOf(entry.getValue());
                if (!TextUtils.isEmpty(value)) {
                    return parseCustomModeDp(entry.getKey(), value);
                }
                continue;
            }
            //忽略此指令
            if (TextUtils.equals(entry.getKey(), DP_110)) {
                continue;
            }
            if (TextUtils.equals(entry.getKey(), DP_PERCENT)) {
                //暖白 计算
                int percent = (int) entry.getValue();
                double brightnessPercent = percent / (double) 100;
                LinkedHashMap<String, Object> values = new LinkedHashMap<>();
                values.put(DP_WARM_WHITE, (int) (255 * brightnessPercent));
                values.put(DP_COLD_WHITE, (int) (255 * (1 - brightnessPercent)));
                return buildColourBean(values);
            }
            // buildColourBean skips unrecognised keys, so switch, mode or custom entries later in
            // the map never reach the frame.
            return buildColourBean(map);
        }

        return deviceDps;
    }

    /**
     * LinkedHashMap keeps the JSON key order, which parseLightDps and sendByWifiParse rely on to
     * decide which entry wins.
     */
    private LinkedHashMap parseDpJson(String dps) {
        LinkedHashMap<String, Object> map = JSONObject.parseObject(dps, new TypeReference<LinkedHashMap<String, Object>>() {
        });

        // Dropping 109 makes a mixed mode-and-colour payload build a colour frame in
        // parseLightDps, and reach the mask path in sendByWifiParse instead of being returned
        // unchanged.
        if (map.containsKey(DP_MODE)) {
            if (map.containsKey(DP_HUE) || map.containsKey(DP_SATURATION) || map.containsKey(DP_VALUE)) {
                // 发送色彩的 dp 时去掉模式
                map.remove(DP_MODE);
            }
        }
        return map;
    }

    // 发送自己定义模式
    private DpsParseBean parseCustomModeDp(String dpId, String dpValue) {
        // Expects one flag character, 0 or 1, followed by hex pairs. Byte 0 is the scene index (2
        // to 9) shifted left by 3 plus the flag, and each later byte is one pair. Example: DP 113
        // with "1aabb" gives 21 AA BB and seven zero bytes. An even-length value runs the last
        // substring past the end and throws, more than nine pairs overflow the array, and a first
        // character other than 0 or 1 leaves byte 0 at 0.
        DpsParseBean deviceDps = new DpsParseBean();

        deviceDps.setOpCode(Opcode.BLE_GATT_OP_CTRL_F2.getValue());
        byte[] temp = new byte[10];
        if (dpValue.startsWith("0")) {
            temp[0] = (byte) ((((customKeyToIndex(dpId) << 3) & 0xFF) + 0) & 0xFF);
        } else if (dpValue.startsWith("1")) {
            temp[0] = (byte) ((((customKeyToIndex(dpId) << 3) & 0xFF) + 1) & 0xFF);
        }
        // Pairs start at character 1 because character 0 is the flag, so i = 1 reads characters 1
        // and 2.
        for (int i = 1; i <= dpValue.length() / 2; i++) {
            temp[i] = (byte) Integer.parseInt(dpValue.substring((i * 2) - 1, (i * 2) + 1), 16);
        }

        L.d(LOG_TAG, "parseCustomModeFromDp:" + ByteUtils.toHexDump(temp));

        deviceDps.setParams(temp);

        return deviceDps;
    }

    /**
     * Builds an E2 frame from whichever of DPs 3 and 101 to 106 are present; all other keys are
     * ignored, and absent fields go out as 0 with their mask bit clear.
     */
    private DpsParseBean buildColourBean(LinkedHashMap<String, Object> map) {
        DpsParseBean bean = new DpsParseBean();
        LightFrame frame = new LightFrame();
        bean.setOpCode(Opcode.BLE_GATT_OP_CTRL_E2.getValue());

        Iterator iterator = map.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry entry = (Map.Entry) iterator.next();

            if (TextUtils.equals((String) entry.getKey(), DP_BRIGHTNESS)) { //亮度
                frame.brightness = (int) entry.getValue();
                frame.addIndex(frame.getBrightnessIndex());
                continue;
            }
            if (TextUtils.equals((String) entry.getKey(), DP_WARM_WHITE)) { //暖白
                frame.warmWhite = (int) entry.getValue();
                frame.addIndex(frame.getWarmWhiteIndex());
                continue;
            }
            if (TextUtils.equals((String) entry.getKey(), DP_COLD_WHITE)) { //冷白
                frame.coldWhite = (int) entry.getValue();
                frame.addIndex(frame.getColdWhiteIndex());
                continue;
            }
            if (TextUtils.equals((String) entry.getKey(), DP_HUE)) {
                frame.hue = (int) entry.getValue();
                frame.addIndex(frame.getHueIndex());
                continue;
            }
            if (TextUtils.equals((String) entry.getKey(), DP_SATURATION)) {
                frame.saturation = (int) entry.getValue();
                frame.addIndex(frame.getSaturationIndex());
                continue;
            }
            if (TextUtils.equals((String) entry.getKey(), DP_VALUE)) {
                frame.value = (int) entry.getValue();
                frame.addIndex(frame.getValueIndex());
                continue;
            }
            if (TextUtils.equals((String) entry.getKey(), DP_WORK_MODE)) {
                frame.workMode = (int) entry.getValue();
                // The work mode value sets INDEX_MODE (6) in the mask.
                frame.addIndex(frame.getModeIndex());
                continue;
            }
        }

        bean.setParams(frame.toBytes());
        return bean;
    }

    /**
     * Decodes an EB notify. The top five bits of byte 0 are the scene index: 0 (white) and 1
     * (colour) fall through to rgbwcToDp with bytes 1 to 8, and any other index becomes a
     * custom-scene DP. Returns an empty string when the node has no cached response bean.
     */
    private String parseCustomModeToDp(String devId, byte[] data, String nodeId) {
        DeviceRespBean respBean = PluginManager.service(ITuyaDevicePlugin.class)
                .getDataInstance()
                .getSubDevRespBean(devId, nodeId);
        if (respBean == null) return "";
        StringBuilder model = new StringBuilder();
        // data[0] is a signed byte, so values of 0x80 or more shift in sign bits and give indices
        // 240 to 255 after the mask, which map to an empty key and white mode.
        int temp = (data[0] >> 3) & 0xff;
        if (temp != 0 && temp != 1) {
            // Example: byte 0 = 0x21 gives index 4 and flag "1", so key 113 and mode scene_3, with
            // the hex of every following byte appended, mirroring parseCustomModeDp.
            if ((data[0] & 0x07) == 0) {
                model.append("0");
            } else {
                model.append("1");
            }

            for (int i = 1; i < data.length; i++) {
                model.append(String.format("%02x", data[i] & 0xff));
            }

            Map<String, Object> map = new HashMap<>();
            map.put(indexToCustomKey(temp), model.toString());
            map.put(DP_MODE, modeIndexToName(temp));

            respBean.getDps().putAll(map);

            String cusModeDps = new JSONObject(map).toJSONString();
            L.d(LOG_TAG, "parseCustomModeToDp: " + cusModeDps + " nodeId: " + nodeId);
            BlueMeshEventSender.postDeviceUpdate(devId, nodeId, null, -2, cusModeDps);
            return cusModeDps;
        }
        // Needs at least 9 bytes in data, or arraycopy throws.
        byte[] rgbwcData = new byte[8];
        System.arraycopy(data, 1, rgbwcData, 0, rgbwcData.length);
        String mode = MODE_COLOUR;
        if (temp == 0) {
            mode = MODE_WHITE;
        }
        return rgbwcToDp(devId, rgbwcData, nodeId, mode);
    }

    /**
     * Reads hue, saturation and value from bytes 0 to 2, white levels from bytes 3 and 4,
     * brightness from byte 5 and a state byte from byte 7; byte 6 is not read. Byte 3 is published
     * as DP 104 and byte 4 as DP 105. With a mode, from EB, only that mode's fields are reported;
     * with an empty mode, from DB, the switch, an optional mode and all six levels are.
     */
    private String rgbwcToDp(String devId, byte[] data, String nodeId, String mode) {
        DeviceRespBean respBean = PluginManager.service(ITuyaDevicePlugin.class)
                .getDataInstance()
                .getSubDevRespBean(devId, nodeId);
        if (respBean == null)
            return "";
        int hueValue = data[0] & 0xff;
        int satValue = data[1] & 0xff;
        int tempValue = data[2] & 0xff;
        int coldWhite = data[3] & 0xff;
        int warmWhite = data[4] & 0xff;
        int brightValue = data[5] & 0xff;
        int lightUpState = data[7] & 0xff;

        Map<String, Object> map = new HashMap<>();
        if (!TextUtils.isEmpty(mode)) {
            map.put(DP_MODE, mode);
            if (mode.equals(MODE_WHITE)) {
                map.put(DP_WARM_WHITE, coldWhite);
                map.put(DP_COLD_WHITE, warmWhite);
                map.put(DP_BRIGHTNESS, brightValue);
            } else if (mode.equals(MODE_COLOUR)) {
                map.put(DP_HUE, hueValue);
                map.put(DP_SATURATION, satValue);
                map.put(DP_VALUE, tempValue);
            }
        } else {
            // The switch state is derived, so any nonzero brightness reports on.
            if (brightValue > 0)
                map.put(DP_SWITCH, true);
            else
                map.put(DP_SWITCH, false);

            // An odd state byte sends an EA request {0x10, 0x01, 0xFF} to the node and reports no
            // mode; the request goes out only if the node's DeviceBean is found, and its callback
            // only logs.
            if (lightUpState % 2 != 0) {
                BlueMeshDevice meshDevice = new BlueMeshDevice(devId);
                DeviceBean subBean = new BlueMeshDevice(devId).getMeshSubDevBeanByNodeId(nodeId);
                if (subBean != null) {
                    DpsParseBean bean = new DpsParseBean();
                    bean.setOpCode(Opcode.BLE_GATT_OP_CTRL_EA.getValue());
                    bean.setParams(new byte[]{0x10, 0x01, (byte) 0xff});
                    meshDevice.publishDps(subBean.getCategory(), nodeId, bean, new IResultCallback() {
                        @Override
                        public void onError(String code, String error) {
                            L.e(LOG_TAG, "send onError :" + code + "  " + error);
                        }

                        @Override
                        public void onSuccess() {
                            L.e(LOG_TAG, "send onSuccess");
                        }
                    });
                }

            } else if (lightUpState == (Integer.parseInt("11100000", 2) & 0xff)) {
                // Colour needs the state byte to equal exactly 0xE0 (binary 11100000); otherwise
                // bit 0x04 marks white, and if neither holds DP 109 is not reported.
                map.put(DP_MODE, MODE_COLOUR);
            } else if ((lightUpState & 0x04) == 0x04) {
                map.put(DP_MODE, MODE_WHITE);
            }
            map.put(DP_HUE, hueValue);
            map.put(DP_SATURATION, satValue);
            map.put(DP_VALUE, tempValue);
            map.put(DP_WARM_WHITE, coldWhite);
            map.put(DP_COLD_WHITE, warmWhite);
            map.put(DP_BRIGHTNESS, brightValue);
        }
        // The cache is updated before the update is posted, and HashMap gives no fixed key order
        // in the JSON.
        respBean.getDps().putAll(map);

        String rgbwcDps = JSONObject.toJSONString(map);
        L.d(LOG_TAG, "rgbwc: " + rgbwcDps + " nodeId: " + nodeId);
        BlueMeshEventSender.postDeviceUpdate(devId, nodeId, null, -2, rgbwcDps);
        return rgbwcDps;
    }

    /**
     * White is 0, colour is 1 and scene_n is n+1 (scene_1 is 2, scene_8 is 9); anything else
     * returns -1, which parseLightDps treats as no params.
     */
    private byte modeNameToIndex(String name) {
        switch (name) {
            case MODE_WHITE:
                return 0x00;
            case MODE_COLOUR:
                return 0x01;
            case SCENE_1:
                return 0x02;
            case SCENE_2:
                return 0x03;
            case SCENE_3:
                return 0x04;
            case SCENE_4:
                return 0x05;
            case SCENE_5:
                return 0x06;
            case SCENE_6:
                return 0x07;
            case SCENE_7:
                return 0x08;
            case SCENE_8:
                return 0x09;
        }
        return -1;
    }

    /**
     * Inverse of modeNameToIndex, except that an unknown index falls back to white.
     */
    private String modeIndexToName(int index) {
        switch (index) {
            case 0x00:
                return MODE_WHITE;
            case 0x01:
                return MODE_COLOUR;
            case 0x02:
                return SCENE_1;
            case 0x03:
                return SCENE_2;
            case 0x04:
                return SCENE_3;
            case 0x05:
                return SCENE_4;
            case 0x06:
                return SCENE_5;
            case 0x07:
                return SCENE_6;
            case 0x08:
                return SCENE_7;
            case 0x09:
                return SCENE_8;
        }

        return MODE_WHITE;
    }

    /**
     * Maps DP 111 to 118 onto 2 to 9, the same index as scene_1 to scene_8, so a custom DP and its
     * scene share one number in the frame byte.
     */
    private byte customKeyToIndex(String key) {
        switch (key) {
            case DP_CUSTOM_MODE_1:
                return 0x02;
            case DP_CUSTOM_MODE_2:
                return 0x03;
            case DP_CUSTOM_MODE_3:
                return 0x04;
            case DP_CUSTOM_MODE_4:
                return 0x05;
            case DP_CUSTOM_MODE_5:
                return 0x06;
            case DP_CUSTOM_MODE_6:
                return 0x07;
            case DP_CUSTOM_MODE_7:
                return 0x08;
            case DP_CUSTOM_MODE_8:
                return 0x09;
        }
        return -1;
    }

    /**
     * Inverse of customKeyToIndex for 2 to 9; indices 0 and 1 also map to DP 111, and anything
     * else returns an empty key.
     */
    private String indexToCustomKey(int index) {
        switch (index) {
            case 0x00:
                return DP_CUSTOM_MODE_1;
            case 0x01:
                return DP_CUSTOM_MODE_1;
            case 0x02:
                return DP_CUSTOM_MODE_1;
            case 0x03:
                return DP_CUSTOM_MODE_2;
            case 0x04:
                return DP_CUSTOM_MODE_3;
            case 0x05:
                return DP_CUSTOM_MODE_4;
            case 0x06:
                return DP_CUSTOM_MODE_5;
            case 0x07:
                return DP_CUSTOM_MODE_6;
            case 0x08:
                return DP_CUSTOM_MODE_7;
            case 0x09:
                return DP_CUSTOM_MODE_8;
        }
        return "";
    }

    @Override
    public DpsParseBean sendParse(String dps) {
        // The base parser gets the first try, and light-specific parsing runs only when it returns
        // null. The op flag here is 0, while sendGroupParse uses 1.
        DpsParseBean bean = super.sendParse(dps);
        if (bean == null) {
            bean = parseLightDps(dps, (byte) 0);
        }
        return bean;
    }

    /**
     * Skips the base parser; the op byte 0x01 only appears in the switch frame, and the other
     * command paths ignore it.
     */
    @Override
    public DpsParseBean sendGroupParse(String dps) {
        return parseLightDps(dps, (byte) 0x01);
    }


    /**
     * DB notifies carry the full state and go through rgbwcToDp without a mode, while EB notifies
     * carry scene or custom data; any other opcode yields an empty string and no update.
     */
    @Override
    public String dealNotifyMessage(String devId, byte opCode, byte[] data, String nodeId) {
        if (opCode == Opcode.BLE_GATT_OP_CTRL_DB.getValue())
            return rgbwcToDp(devId, data, nodeId, "");
        else if (opCode == Opcode.BLE_GATT_OP_CTRL_EB.getValue()) {
            // 自定义模式数据反馈
            return parseCustomModeToDp(devId, data, nodeId);
        }
        return "";
    }

    /**
     * Only ids 111 to 118 produce a query, an EA frame {0x10, 0x01, index}, e.g. 115 gives index
     * 6; other numeric ids return null and a non-numeric id throws NumberFormatException.
     */
    @Override
    public DpsParseBean getQueryCommand(String sceneId) {
        DpsParseBean parseBean = null;
        if (Integer.parseInt(sceneId) >= Integer.parseInt(DP_CUSTOM_MODE_1)
                && Integer.parseInt(sceneId) <= Integer.parseInt(DP_CUSTOM_MODE_8)) {
            parseBean = new DpsParseBean();
            parseBean.setOpCode(Opcode.BLE_GATT_OP_CTRL_EA.getValue());
            parseBean.setParams(new byte[]{0x10, 0x01, customKeyToIndex(sceneId)});
        }
        return parseBean;
    }

    /**
     * Returns one of three things: the input string unchanged when a switch or mode key comes
     * before a non-empty custom DP, a DpsParseBean from parseCustomModeDp for such a custom DP, or
     * JSON with DP 108 set to the mask of colour fields present and DP 110 removed. Frame values
     * only feed the mask; the original values stay in the JSON.
     */
    @Override
    public Object sendByWifiParse(String dps) {

        LinkedHashMap<String, Object> map = parseDpJson(dps);
        LightFrame frame = new LightFrame();

        for (Map.Entry<String, Object> entry : map.entrySet()) {

            if (TextUtils.equals(entry.getKey(), DP_SWITCH)
                    || TextUtils.equals(entry.getKey(), DP_MODE)) {
                return dps;
            }

            //自定义模式
            if (Integer.parseInt(entry.getKey()) >= Integer.parseInt(DP_CUSTOM_MODE_1)
                    && Integer.parseInt(entry.getKey()) <= Integer.parseInt(DP_CUSTOM_MODE_8)) {
                // An empty custom value has no continue, so it falls through the colour checks,
                // matches none and stays in the JSON.
                String value = String.valueOf(entry.getValue());
                if (!TextUtils.isEmpty(value)) {
                    return parseCustomModeDp(entry.getKey(), value);
                }
            }
            if (TextUtils.equals(entry.getKey(), DP_BRIGHTNESS)) { //亮度
                frame.brightness = (int) entry.getValue();
                frame.addIndex(frame.getBrightnessIndex());
                continue;
            }
            if (TextUtils.equals(entry.getKey(), DP_WARM_WHITE)) { //暖白
                frame.warmWhite = (int) entry.getValue();
                frame.addIndex(frame.getWarmWhiteIndex());
                continue;
            }
            if (TextUtils.equals(entry.getKey(), DP_COLD_WHITE)) { //冷白
                frame.coldWhite = (int) entry.getValue();
                frame.addIndex(frame.getColdWhiteIndex());
                continue;
            }
            if (TextUtils.equals(entry.getKey(), DP_HUE)) {
                frame.hue = (int) entry.getValue();
                frame.addIndex(frame.getHueIndex());
                continue;
            }
            if (TextUtils.equals(entry.getKey(), DP_SATURATION)) {
                frame.saturation = (int) entry.getValue();
                frame.addIndex(frame.getSaturationIndex());
                continue;
            }
            if (TextUtils.equals(entry.getKey(), DP_VALUE)) {
                frame.value = (int) entry.getValue();
                frame.addIndex(frame.getValueIndex());
                continue;
            }
            if (TextUtils.equals(entry.getKey(), DP_WORK_MODE)) {
                frame.workMode = (int) entry.getValue();
                frame.addIndex(frame.getModeIndex());
                continue;
            }
        }

        // The mask is a signed Java byte, so hue and saturation give 0xC0, stored as -64.
        map.put(DP_108, frame.getPackedBits());
        map.remove(DP_110);
        JSONObject jsonObject = new JSONObject(map);
        L.d(LOG_TAG, "parseForWifi: " + jsonObject.toJSONString());
        return jsonObject.toJSONString();
    }

    /**
     * Lists the 20 DP ids this parser handles, matching the constants above.
     */
    @Override
    public String[] getDpsList() {
        return new String[]{"1", "4", "3", "101", "102", "103", "104", "105", "106", "108", "109", "110", "111",
                "112", "113" , "114" , "115", "116" , "117" , "118"};
    }

    /**
     * Reports only DP 1 and DP 3 from the callback's brightness, where 0 means off and anything
     * else on; the cache gets the same values, and unlike the notify paths no device update is
     * posted.
     */
    @Override
    public String dealSwitchMessage(String devId, DevLight dpsCallback, DeviceBean deviceBean) {
        DeviceRespBean respBean = PluginManager.service(ITuyaDevicePlugin.class)
                .getDataInstance()
                .getSubDevRespBean(devId, deviceBean.getNodeId());
        if (respBean == null) return "";
        int brightness = dpsCallback.getBrightness();

        Map<String, Object> map = new HashMap<>();
        if (brightness == 0) {
            map.put(DP_SWITCH, false);
            map.put(DP_BRIGHTNESS, brightness);
            respBean.getDps().put(DP_SWITCH, false);
            respBean.getDps().put(DP_BRIGHTNESS, brightness);
        } else {
            map.put(DP_SWITCH, true);
            map.put(DP_BRIGHTNESS, brightness);
            respBean.getDps().put(DP_SWITCH, true);
            respBean.getDps().put(DP_BRIGHTNESS, brightness);
        }
        return JSONObject.toJSONString(map);
    }
}
