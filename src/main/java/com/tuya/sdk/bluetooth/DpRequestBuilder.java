/*
 * Turns a JSON command mapping dp ids to values into the payloads sent to a device.
 * parseDpsRequest logs the command through MeshLogReporter, checks it with DpSchemaValidator,
 * looks up each id in the device's schema and, by schema type, encodes the value through one of
 * the to*Package helpers. It collects three parallel lists of ids, type codes and payloads in the
 * command's key order. Ids missing from the schema or of an unhandled type are left out of all
 * three lists.
 */
package com.tuya.sdk.bluetooth;

import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.tuya.sdk.ble.core.bean.EnumSchemaExBean;
import com.tuya.sdk.ble.core.bean.RequestPackage;
import com.tuya.sdk.ble.core.business.ModuleBusiness;
import com.tuya.smart.android.common.utils.HexUtil;
import com.tuya.smart.android.device.bean.SchemaBean;
import com.tuya.smart.android.device.enums.DataTypeEnum;
import com.tuya.smart.sdk.bean.DeviceBean;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DpRequestBuilder {

    public static class DpIds {
        public List<Integer> dpIds;
    }

    /**
     * Index i of each list describes the same dp; the lists stay null when the command is rejected
     * before the loop runs.
     */
    public static class ParsedDps {
        public List<Integer> dpIds;
        public List<Integer> dpTypes;
        public List<RequestPackage> dpPackages;
    }

    public static ParsedDps parseDpsRequest(String devId, String dpsJson) {
        // Defaults to protocol version 2, so integers use intToBytes rather than the legacy form.
        return parseDpsRequest(2, devId, dpsJson);
    }

    public static ParsedDps parseDpsRequest(int protocolVersion, String devId, String command) {
        MeshLogReporter.reportDps(devId, command, true);
        ParsedDps result = new ParsedDps();
        // LinkedHashMap keeps the command's key order, which becomes the order of the output
        // lists.
        LinkedHashMap<String, Object> dps = JSONObject.parseObject(command, new TypeReference<LinkedHashMap<String, Object>>() {
        });

        if (dps == null || !DpSchemaValidator.isValidDps(devId, dps)) {
            return result;
        }

        DeviceBean mDeviceBean = ModuleBusiness.INSTANCE.getDeviceBean(devId);
        if (mDeviceBean == null) {
            return result;
        }
        Map<String, SchemaBean> schemaMap = mDeviceBean.getSchemaMap();

        List<Integer> dpIds = new ArrayList<>();
        List<Integer> dpTypes = new ArrayList<>();
        List<RequestPackage> dpPackages = new ArrayList<>();

        for (Map.Entry<String, Object> entry : dps.entrySet()) {
            String dpId = entry.getKey();
            Object dpValue = entry.getValue();

            // Type codes written below: 0 raw, 1 bool, 2 value, 3 string, 4 enum.
            SchemaBean schemaBean = schemaMap.get(dpId);
            if (schemaBean == null) {
                //如果对应的不合法  就不添加此次的dp命令
                continue;
            }
            // The id is added after the type switch, and only when a type and payload were added
            // for it, so dpIds stays aligned with dpTypes and dpPackages.
            if (TextUtils.equals(schemaBean.getType(), DataTypeEnum.OBJ.getType())) {
                switch (schemaBean.getSchemaType()) {
                    case "value":
                        dpTypes.add(2);
                        dpPackages.add(toIntPackage(protocolVersion, dpValue));
                        break;
                    case "bool":
                        dpTypes.add(1);
                        // "toggle" sends the opposite of the device's current value
                        dpPackages.add(toBoolPackage("toggle".equals(dpValue) ? !Boolean.TRUE.equals(mDeviceBean.getDps().get(dpId)) : dpValue));
                        break;
                    case "string":
                        dpPackages.add(toStringPackage(dpValue));
                        dpTypes.add(3);
                        break;
                    case "enum":
                        dpPackages.add(toEnumPackage(schemaBean, dpValue));
                        dpTypes.add(4);
                        break;
                }
            } else if (TextUtils.equals(schemaBean.getType(), DataTypeEnum.RAW.getType())) {
                dpTypes.add(0);
                dpPackages.add(toRawPackage(dpValue));
            }
            if (dpTypes.size() > dpIds.size()) {
                dpIds.add(Integer.valueOf(dpId));
            }
        }

        result.dpIds = dpIds;
        result.dpTypes = dpTypes;
        result.dpPackages = dpPackages;
        return result;
    }

    public static RequestPackage toRawPackage(Object dpValue) {
        // The value's text is read as hex, e.g. "0a1b" gives two bytes.
        return new RequestPackage(HexUtil.hexStringToBytes(String.valueOf(dpValue)));
    }

    /**
     * Only protocol version 0 uses the legacy encoding; the value must be an Integer, as it is
     * cast directly.
     */
    public static RequestPackage toIntPackage(int protocolVersion, Object dpValue) {
        byte[] data;
        if (protocolVersion == 0){
            data = ByteCodec.intToLegacyBytes((Integer) dpValue);
        }else {
            data = ByteCodec.intToBytes((Integer) dpValue);
        }
        return new RequestPackage(data);
    }

    /**
     * One byte, 1 for true and 0 for false; the value must be a Boolean, as it is cast directly.
     */
    public static RequestPackage toBoolPackage(Object dpValue) {
        RequestPackage requestPackage = new RequestPackage(1);
        requestPackage.getData()[0] = (byte) ((boolean) dpValue ?1:0);
        return requestPackage;
    }

    /**
     * Sends the value's position in the enum range from the schema's property JSON as one byte,
     * e.g. range [low, mid, high] with value mid gives 1.
     */
    public static RequestPackage toEnumPackage(SchemaBean schemaBean, Object dpValue) {
        String property = schemaBean.getProperty();
        EnumSchemaExBean enumSchemaExBean = JSONObject.parseObject(property, EnumSchemaExBean.class);
        ArrayList<String> range = new ArrayList<>();
        range.addAll(enumSchemaExBean.getRange());
        int index = range.indexOf(dpValue);
        RequestPackage requestPackage = new RequestPackage(1);
        requestPackage.getData()[0] = (byte) index;
        return requestPackage;
    }

    public static RequestPackage toStringPackage(Object dpValue) {
        byte[] data = AsciiCodec.stringToBytes(String.valueOf(dpValue));
        return new RequestPackage(data);
    }


}
