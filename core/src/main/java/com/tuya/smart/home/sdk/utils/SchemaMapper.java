/*
 * Each method parses the same kind of JSON text with fastjson into a different bean. Nothing
 * checks the dp's type, so the caller must choose the method that matches it. A mismatched choice
 * gives a bean whose fields the text did not fill.
 */
package com.tuya.smart.home.sdk.utils;

import com.alibaba.fastjson.JSON;
import com.tuya.smart.android.device.bean.BitmapSchemaBean;
import com.tuya.smart.android.device.bean.EnumSchemaBean;
import com.tuya.smart.android.device.bean.StringSchemaBean;
import com.tuya.smart.android.device.bean.ValueSchemaBean;

/**
 * Reads the property of a schema dp (SchemaBean.getProperty()) as the bean of its type.
 */
public class SchemaMapper {
    public static ValueSchemaBean toValueSchema(String property) {
        return JSON.parseObject(property, ValueSchemaBean.class);
    }

    public static EnumSchemaBean toEnumSchema(String property) {
        return JSON.parseObject(property, EnumSchemaBean.class);
    }

    public static StringSchemaBean toStringSchema(String property) {
        return JSON.parseObject(property, StringSchemaBean.class);
    }

    public static BitmapSchemaBean toBitmapSchema(String property) {
        return JSON.parseObject(property, BitmapSchemaBean.class);
    }
}
