/*
 * Turns a JSON dps string into index-aligned lists of dp ids, type codes and encoded byte packages
 * for BLE. encodeDpsWithType parses and validates the map, looks up each dp's schema on the
 * device, and picks an encode helper by schema type. encodeDps fixes protocol version 2, so values
 * use the non-LE int encoding. Invalid input yields a result whose lists are all null.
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

public class DpPackageEncoder {
    public static DpEncodeResult encodeDps(String devId, String dps) {
        DpEncodeResult result = encodeDpsWithType(2, devId, dps);
        return result;
    }

    /**
     * 发送DP
     *
     * @param dps
     */
    public static DpEncodeResult encodeDpsWithType(int protocolVer, String devId, String dps) {

        // The dps are passed to MeshLogReporter before validation, so rejected input is reported
        // too.
        MeshLogReporter.reportDps(devId, dps, true);

        DpEncodeResult dpEncodeResult = new DpEncodeResult();

        LinkedHashMap<String, Object> dpValueMap = JSONObject.parseObject(dps, new TypeReference<LinkedHashMap<String, Object>>() {
        });
        // 上报的参数不合法
        if (dpValueMap == null ||
                !DpSchemaValidator.isValidDps(devId, dpValueMap)) {

            // The result returned here has null lists, which callers must handle.
            return dpEncodeResult;
        }

        DeviceBean deviceBean = ModuleBusiness.INSTANCE.getDeviceBean(devId);
        if (deviceBean == null) {
            return dpEncodeResult;
        }

        Map<String, SchemaBean> schemaBeanMap = deviceBean.getSchemaMap();

        // Each accepted dp adds exactly one entry to each of these three lists, keeping them
        // index-aligned.
        List<Integer> dpIds = new ArrayList<>();
        List<Integer> dpTypes = new ArrayList<>();
        List<RequestPackage> dpValues = new ArrayList<>();
        for (Map.Entry<String, Object> entry : dpValueMap.entrySet()) {
            String dpId = entry.getKey();
            Object dpValue = entry.getValue();

            SchemaBean schemaBean = schemaBeanMap.get(dpId);
            // 协议里没有这个字段
            if (schemaBean == null) {
                continue;
            }

            // The id is added before its type is known, so the unsupported branches below take it
            // back out.
            dpIds.add(Integer.valueOf(dpId));

            if (TextUtils.equals(schemaBean.getType(), DataTypeEnum.OBJ.getType())) {

                // An obj schema type other than these four is not encoded, and its id is taken back out
                // so the lists stay matched.
                switch (schemaBean.getSchemaType()) {
                    case "string":
                        dpValues.add(encodeString(dpValue));
                        dpTypes.add(3);
                        break;
                    case "enum":
                        // 获取enum在range里的索引，作为发送值
                        dpValues.add(encodeEnum(schemaBean, dpValue));
                        dpTypes.add(4);
                        break;
                    case "bool":
                        dpTypes.add(1);
                        // "toggle" sends the opposite of the device's current value
                        dpValues.add(encodeBool("toggle".equals(dpValue) ? !Boolean.TRUE.equals(deviceBean.getDps().get(dpId)) : dpValue));
                        break;
                    case "value":
                        dpTypes.add(2);
                        dpValues.add(encodeValue(protocolVer, dpValue));
                        break;
                    default:
                        // Object schema types other than these four are not encoded.
                        dpIds.remove(dpIds.size() - 1);
                        break;
                }
            } else if (TextUtils.equals(schemaBean.getType(), DataTypeEnum.RAW.getType())) {

                dpTypes.add(0);
                dpValues.add(encodeHex(dpValue));
            } else {
                // A schema that is neither obj nor raw is skipped.
                dpIds.remove(dpIds.size() - 1);
            }
        }

        dpEncodeResult.dpIds = dpIds;
        dpEncodeResult.dpTypes = dpTypes;
        dpEncodeResult.dpValues = dpValues;

        return dpEncodeResult;
    }

    public static RequestPackage encodeBool(Object dpValue) {
        RequestPackage requestPackage = new RequestPackage(1);
        // The value must be a Boolean; anything else throws ClassCastException.
        requestPackage.getData()[0] = ((boolean) dpValue) ? (byte) 0x01 : 0x00;
        return requestPackage;
    }

    public static RequestPackage encodeEnum(SchemaBean schemaBean, Object dpValue) {
        EnumSchemaExBean enumSchemaExBean = JSONObject.parseObject(schemaBean.getProperty(), EnumSchemaExBean.class);

        List<String> rangeList = new ArrayList<>();
        rangeList.addAll(enumSchemaExBean.getRange());
        // The enum is sent as its index in the schema range: range ["low", "mid", "high"] with
        // "mid" gives 1, and a value not in the range gives -1, stored as byte 0xFF.
        int dpValueIndex = rangeList.indexOf(dpValue);
        RequestPackage requestPackage = new RequestPackage(1);
        requestPackage.getData()[0] = (byte) dpValueIndex;
        return requestPackage;
    }

    public static RequestPackage encodeValue(int protocolVer, Object dpValue) {
        byte[] dpByte;
        if (protocolVer == 0) {
            // The value must be an Integer; protocol 0 uses little-endian bytes and every other
            // version uses intToBytes.
            dpByte = ByteUtils3.intToBytesLE((int) dpValue);
        } else {
            dpByte = ByteUtils3.intToBytes((int) dpValue);
        }
        return new RequestPackage(dpByte);
    }

    public static RequestPackage encodeHex(Object dpValue) {
        // Raw dps arrive as a hex string that is turned into bytes.
        byte[] dpByte = HexUtil.hexStringToBytes(String.valueOf(dpValue));

        return new RequestPackage(dpByte);
    }

    public static RequestPackage encodeString(Object dpValue) {
        byte[] dpByte = ByteUtils.encodeUtf8(String.valueOf(dpValue));
        return new RequestPackage(dpByte);
    }

    /**
     * Holds the three parallel lists; entry i of each belongs to the same dp.
     */
    public static class DpEncodeResult {
        public List<Integer> dpIds;
        public List<Integer> dpTypes;
        public List<RequestPackage> dpValues;
    }

}
