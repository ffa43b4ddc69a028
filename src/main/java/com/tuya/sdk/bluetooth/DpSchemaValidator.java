/*
 * Checks data-point values against a device schema. isValidDps validates a map of dp id to value
 * against the schema stored for a mesh id, and isValidValue checks one value against a given
 * SchemaBean. Both branch first on the data type and, for object types, on the schema type (bool,
 * enum, string, value or bitmap), reading limits through SchemaMapper. isValidDps skips unknown dp
 * ids, accepts unrecognised object schema types and checks other types only for emptiness.
 * isValidValue rejects any kind it does not handle.
 */
package com.tuya.sdk.bluetooth;

import android.text.TextUtils;

import com.tuya.sdk.ble.core.business.ModuleBusiness;
import com.tuya.smart.android.common.utils.HexUtil;
import com.tuya.smart.android.device.bean.BitmapSchemaBean;
import com.tuya.smart.android.device.bean.EnumSchemaBean;
import com.tuya.smart.android.device.bean.SchemaBean;
import com.tuya.smart.android.device.bean.StringSchemaBean;
import com.tuya.smart.android.device.bean.ValueSchemaBean;
import com.tuya.smart.android.device.enums.DataTypeEnum;
import com.tuya.smart.android.device.enums.ModeEnum;
import com.tuya.smart.home.sdk.utils.SchemaMapper;

import java.util.Map;

public class DpSchemaValidator {

    public static boolean isValidDps(String meshId, Map<String, Object> data) {
        // The schema map comes from ModuleBusiness for this mesh id. Without it no entry can be
        // checked, so the whole map fails.
        Map<String, SchemaBean> schemaBeans = ModuleBusiness.INSTANCE.getSchema(meshId);
        if (schemaBeans == null) return false;
        for (Map.Entry<String, Object> entry : data.entrySet()) {
            Object value = entry.getValue();
            String dpId = entry.getKey();
            SchemaBean bean = schemaBeans.get(dpId);
            // A dp id absent from the schema is not checked and does not fail the map.
            if (bean == null) continue;
            // One read-only dp anywhere in the map fails the whole request.
            if (TextUtils.equals(bean.getMode(), ModeEnum.RO.getType())) {
                return false;
            }
            if (bean.getType().equals(DataTypeEnum.OBJ.getType())) {
                if (TextUtils.equals(bean.getSchemaType(), "bool")) {
                    // A "toggle" string ends the loop and returns true for the whole map.
                    // Otherwise a bool dp needs a Boolean value.
                    if (value instanceof String && TextUtils.equals("toggle", (String) value)) {
                        return true;
                    }
                    if (!(value instanceof Boolean)) {
                        return false;
                    }
                } else if (TextUtils.equals(bean.getSchemaType(), "enum")) {
                    // Enum values are compared as strings, so an Integer 1 matches a range entry
                    // "1".
                    String valueStr = String.valueOf(value);
                    EnumSchemaBean enumBean = SchemaMapper.toEnumSchema(bean.getProperty());
                    if (enumBean == null) return false;
                    if (enumBean.getRange() == null) return false;
                    if (!enumBean.getRange().contains(valueStr)) return false;
                } else if (TextUtils.equals(bean.getSchemaType(), "string")) {
                    String valueStr = String.valueOf(value);
                    StringSchemaBean stringBean = SchemaMapper.toStringSchema(bean.getProperty());
                    // Length is measured on String.valueOf(value), so a number is checked by its
                    // digit count.
                    if (valueStr.length() > stringBean.getMaxlen()) return false;

                } else if (TextUtils.equals(bean.getSchemaType(), "value")) {
                    // This cast needs an Integer value. A Long, Double or String throws
                    // ClassCastException instead of returning false.
                    int valueInt = (int) value;
                    ValueSchemaBean valueBean = SchemaMapper.toValueSchema(bean.getProperty());
                    if (valueInt < valueBean.getMin()) return false;
                    if (valueInt > valueBean.getMax()) return false;
                } else if (TextUtils.equals(bean.getSchemaType(), "bitmap")) {
                    BitmapSchemaBean bitmapBean = SchemaMapper.toBitmapSchema(bean.getProperty());
                    int valueInt = (int) value;
                    // The value must fit in maxlen bits: maxlen 3 allows 0 to 7, so 8 fails.
                    if (valueInt < 0 || valueInt >= 1 << (bitmapBean.getMaxlen())) {
                        return false;
                    }
                }
            } else if (bean.getType().equals(DataTypeEnum.RAW.getType())) {
                // Raw data must pass HexUtil.checkHexString and have an even number of digits, so
                // "0A1" fails on its length.
                if (!HexUtil.checkHexString(String.valueOf(value)) || String.valueOf(value).length() % 2 == 1) {
                    return false;
                }
            } else if (TextUtils.isEmpty(String.valueOf(value))) {
                return false;
            }
        }
        return true;
    }

    public static boolean isValidValue(SchemaBean schemaBean, String deviceId, Object value) {
        if (schemaBean == null) return false;
        // deviceId is only required to be non-empty; the method does not otherwise use it.
        if (TextUtils.isEmpty(deviceId)) return false;
        if (value == null) return false;
        if (TextUtils.equals(schemaBean.getMode(), ModeEnum.WR.getType())) {
            return false;
        }
        if (TextUtils.equals(schemaBean.getType(), DataTypeEnum.OBJ.getType())) {
            if (TextUtils.equals(schemaBean.getSchemaType(), "bool")) {
                // Here "toggle" settles only this single value.
                if (value instanceof String && TextUtils.equals("toggle", (String) value)) {
                    return true;
                }
                if (!(value instanceof Boolean)) {
                    return false;
                }
            } else if (TextUtils.equals(schemaBean.getSchemaType(), "enum")) {
                String valueStr = String.valueOf(value);
                EnumSchemaBean enumBean = SchemaMapper.toEnumSchema(schemaBean.getProperty());
                if (enumBean == null) return false;
                if (enumBean.getRange() == null) return false;
                if (!enumBean.getRange().contains(valueStr)) return false;
            } else if (TextUtils.equals(schemaBean.getSchemaType(), "string")) {
                String valueStr = String.valueOf(value);
                StringSchemaBean stringBean = SchemaMapper.toStringSchema(schemaBean.getProperty());
                if (valueStr.length() > stringBean.getMaxlen()) return false;
            } else if (TextUtils.equals(schemaBean.getSchemaType(), "value")) {
                int valueInt = (int) value;
                ValueSchemaBean valueBean = SchemaMapper.toValueSchema(schemaBean.getProperty());
                if (valueInt < valueBean.getMin()) return false;
                if (valueInt > valueBean.getMax()) return false;
            } else if (TextUtils.equals(schemaBean.getSchemaType(), "bitmap")) {
                BitmapSchemaBean bitmapBean = SchemaMapper.toBitmapSchema(schemaBean.getProperty());
                int valueInt = (int) value;
                if (valueInt < 0 || valueInt >= 1 << (bitmapBean.getMaxlen())) {
                    return false;
                }
            } else {
                return false;
            }
        } else if (TextUtils.equals(DataTypeEnum.RAW.getType(), schemaBean.getType())) {
            if (!HexUtil.checkHexString(String.valueOf(value)) || String.valueOf(value).length() % 2 == 1) {
                return false;
            }
        } else if (TextUtils.equals(schemaBean.getType(), DataTypeEnum.FILE.getType())) {
            if (TextUtils.isEmpty(String.valueOf(value))) {
                return false;
            }
        } else {
            return false;
        }
        return true;
    }
}
