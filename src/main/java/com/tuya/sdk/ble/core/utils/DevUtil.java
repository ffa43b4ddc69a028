/*
 * Validates data-point values against a device's schema, once for outgoing commands and once for
 * incoming reports. checkSendCommand gets the device's schema map from ModuleBusiness.INSTANCE and
 * checks every entry of the command. checkReceiveCommand checks one value against one SchemaBean.
 * Both branch on the schema type: object subtypes bool, enum, string, value and bitmap; raw hex;
 * and otherwise a non-empty check. Sending rejects read-only points and lets unknown keys pass.
 * Receiving rejects write-only points and unknown types or subtypes.
 */
package com.tuya.sdk.ble.core.utils;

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

import java.util.Iterator;
import java.util.Map;

public class DevUtil {

    public static boolean checkSendCommand(String devId, Map<String, Object> data) {
        // Without a schema for devId, the whole command fails.
        Map<String , SchemaBean> schema = ModuleBusiness.INSTANCE.getSchema(devId);
        if (schema == null) return false;
        Iterator<Map.Entry<String, Object>> dataIterator =  data.entrySet().iterator();
        while (dataIterator.hasNext()) {
            Map.Entry<String, Object> entry = dataIterator.next();
            Object value = entry.getValue();
            String key = entry.getKey();
            SchemaBean schemaBean = schema.get(key);
            // Keys that have no schema entry are not checked and do not block the command.
            if (schemaBean == null) continue;
            // RO类型 不能下发命令
            if (TextUtils.equals(schemaBean.getMode(), ModeEnum.RO.getType())) return false;
            if (schemaBean.getType().equals(DataTypeEnum.OBJ.getType())) {
                String type2 = schemaBean.getSchemaType();
                if (TextUtils.equals(type2,"bool") ) {
                    // 如果是强类型，则bool 类型得校验
                    if (value instanceof String) {
                        // A "toggle" string returns true at once, so entries after it in the map
                        // are not examined.
                        if (TextUtils.equals("toggle", (String) value)) {
                            return true;
                        }
                    }
                    if (!(value instanceof Boolean)) {
                        return false;
                    }
                } else if (TextUtils.equals(type2,"enum") ) {
                    // Enum values are compared as text, so the range must hold the exact
                    // String.valueOf form.
                    String str_val = String.valueOf(value);
                    EnumSchemaBean enumSchemaBean = SchemaMapper.toEnumSchema(schemaBean.getProperty());
                    if (enumSchemaBean == null || enumSchemaBean.getRange() == null || !enumSchemaBean.getRange().contains(str_val)) {
                        return false;
                    }

                } else if (TextUtils.equals(type2,"string") ) {
                    String str_val = String.valueOf(value);
                    StringSchemaBean stringSchemaBean = SchemaMapper.toStringSchema(schemaBean.getProperty());
                    if (str_val.length() > stringSchemaBean.getMaxlen()) {
                        return false;
                    }
                } else if (TextUtils.equals(type2,"value") ) {
                    // The value must be an Integer here, because the cast throws for other types
                    // instead of returning false.
                    int num_val = (int) value;
                    ValueSchemaBean valueSchemaBean = SchemaMapper.toValueSchema(schemaBean.getProperty());
                    // Both bounds are inclusive, e.g. with min 0 and max 100, both 0 and 100 pass.
                    if (num_val < valueSchemaBean.getMin() || num_val > valueSchemaBean.getMax()) {
                        return false;
                    }
                } else if (TextUtils.equals(type2,"bitmap") ) {
                    BitmapSchemaBean bitmapSchemaBean = SchemaMapper.toBitmapSchema(schemaBean.getProperty());
                    int bitmapVal = (int) value;
                    if (bitmapVal < 0 && bitmapVal >= (1 << bitmapSchemaBean.getMaxlen())) {
                        return false;
                    }
                }
            } else if (schemaBean.getType().equals(DataTypeEnum.RAW.getType())) {
                // Raw values must be hex with an even length, e.g. "0a1" is rejected for its odd
                // length.
                if (!HexUtil.checkHexString(String.valueOf(value)) || (String.valueOf(value).length() % 2 == 1)) {
                    return false;
                }
            } else {
                // String.valueOf turns null into "null", so only an empty string fails here.
                String str_value = String.valueOf(value);
                if (TextUtils.isEmpty(str_value)) return false;
            }
        }
        return true;
    }

    public static boolean checkReceiveCommand(SchemaBean schemaBean, String dpId, Object value){
        // Null or missing inputs are rejected before the schema is read.
        if(schemaBean == null || TextUtils.isEmpty(dpId) || value == null) {
            return false;
        }
        // Write-only points are rejected when received, while read-only points are rejected only
        // when sending.
        if (TextUtils.equals(schemaBean.getMode(), ModeEnum.WR.getType())) {
            return false;
        }

        if(TextUtils.equals(schemaBean.getType(), DataTypeEnum.OBJ.getType())){
            String type2 = schemaBean.getSchemaType();
            if (TextUtils.equals(type2,"bool") ) {
                // 如果是强类型，则bool 类型得校验
                if (value instanceof String) {
                    if (TextUtils.equals("toggle", (String) value)) {
                        return true;
                    }
                }
                if (!(value instanceof Boolean)) {
                    return false;
                }
            }else if(TextUtils.equals(type2, "enum")){
                String str_val = String.valueOf(value);
                EnumSchemaBean enumSchemaBean = SchemaMapper.toEnumSchema(schemaBean.getProperty());
                if (enumSchemaBean == null || enumSchemaBean.getRange() == null || !enumSchemaBean.getRange().contains(str_val)) {
                    return false;
                }
            }else if(TextUtils.equals(type2, "string")){
                String str_val = String.valueOf(value);
                StringSchemaBean stringSchemaBean = SchemaMapper.toStringSchema(schemaBean.getProperty());
                if (str_val.length() > stringSchemaBean.getMaxlen()) {
                    return false;
                }
            }else if(TextUtils.equals(type2, "value")){
                int num_val = (int) value;
                ValueSchemaBean valueSchemaBean = SchemaMapper.toValueSchema(schemaBean.getProperty());
                if (num_val < valueSchemaBean.getMin() || num_val > valueSchemaBean.getMax()) {
                    return false;
                }
            }else if(TextUtils.equals(type2, "bitmap")){
                BitmapSchemaBean bitmapSchemaBean = SchemaMapper.toBitmapSchema(schemaBean.getProperty());
                int bitmapVal = (int) value;
                if (bitmapVal < 0 && bitmapVal >= (1 << bitmapSchemaBean.getMaxlen())) {
                    return false;
                }
            }else{
                // Unlike the send check, an unknown object subtype is rejected.
                return false;
            }
        }else if(TextUtils.equals(DataTypeEnum.RAW.getType(), schemaBean.getType())) {
            if (!HexUtil.checkHexString(String.valueOf(value)) || (String.valueOf(value).length() % 2 == 1)) {
                return false;
            }
        }else if(TextUtils.equals(schemaBean.getType(), DataTypeEnum.FILE.getType())){
            String str_value = String.valueOf(value);
            if (TextUtils.isEmpty(str_value)) return false;
        } else{
            return false;
        }
        return true;
    }
}
