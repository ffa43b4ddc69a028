/*
 * Supplies a built-in data-point schema for a basic light and reads ranges and enum values from
 * it. The JSON text is parsed once, when the class loads, into schemaList. Every lookup scans that
 * list by code and parses the matching entry's property object again with fastjson, so each call
 * returns a new bean. The brightness and temperature ranges feed the value rescaling in DpsMapper.
 */
package com.tuya.sdk.lighting_sdk;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.tuya.smart.android.device.bean.SchemaBean;
import com.tuya.smart.android.device.bean.ValueSchemaBean;
import com.tuya.smart.lighting.sdk.enums.DpFuncName;

import java.util.List;

public final class DpsSchemaHelper {

    /**
     * There are five entries: switch_led as bool; work_mode as an enum with white, colour, scene
     * and music in that order; bright_value and temp_value as integers from 0 to 1000 with scale 0
     * and step 1; and colour_data as a string of up to 255 characters.
     */
    public static final String DEFAULT_SCHEMA_JSON = "[\n" +
            "    {\n" +
            "        \"mode\":\"rw\",\n" +
            "        \"code\":\"switch_led\",\n" +
            "        \"name\":\"Switch\",\n" +
            "        \"property\":{\n" +
            "            \"type\":\"bool\"\n" +
            "        },\n" +
            "        \"iconname\":\"icon-dp_power2\",\n" +
            "        \"id\":1,\n" +
            "        \"type\":\"obj\",\n" +
            "        \"desc\":\"\"\n" +
            "    },\n" +
            "    {\n" +
            "        \"mode\":\"rw\",\n" +
            "        \"code\":\"work_mode\",\n" +
            "        \"name\":\"Mode\",\n" +
            "        \"property\":{\n" +
            "            \"range\":[\n" +
            "                \"white\",\n" +
            "                \"colour\",\n" +
            "                \"scene\",\n" +
            "                \"music\"\n" +
            "            ],\n" +
            "            \"type\":\"enum\"\n" +
            "        },\n" +
            "        \"iconname\":\"icon-dp_list\",\n" +
            "        \"id\":2,\n" +
            "        \"type\":\"obj\",\n" +
            "        \"desc\":\"\"\n" +
            "    },\n" +
            "    {\n" +
            "        \"mode\":\"rw\",\n" +
            "        \"code\":\"bright_value\",\n" +
            "        \"name\":\"Bright\",\n" +
            "        \"property\":{\n" +
            "            \"unit\":\"\",\n" +
            "            \"min\":0,\n" +
            "            \"max\":1000,\n" +
            "            \"scale\":0,\n" +
            "            \"step\":1,\n" +
            "            \"type\":\"value\"\n" +
            "        },\n" +
            "        \"iconname\":\"icon-dp_sun\",\n" +
            "        \"id\":3,\n" +
            "        \"type\":\"obj\",\n" +
            "        \"desc\":\"\"\n" +
            "    },\n" +
            "    {\n" +
            "        \"mode\":\"rw\",\n" +
            "        \"code\":\"temp_value\",\n" +
            "        \"name\":\"Temeprature\",\n" +
            "        \"property\":{\n" +
            "            \"min\":0,\n" +
            "            \"max\":1000,\n" +
            "            \"scale\":0,\n" +
            "            \"step\":1,\n" +
            "            \"type\":\"value\"\n" +
            "        },\n" +
            "        \"iconname\":\"icon-dp_half\",\n" +
            "        \"id\":4,\n" +
            "        \"type\":\"obj\",\n" +
            "        \"desc\":\"\"\n" +
            "    },\n" +
            "    {\n" +
            "        \"mode\":\"rw\",\n" +
            "        \"code\":\"colour_data\",\n" +
            "        \"name\":\"Color\",\n" +
            "        \"property\":{\n" +
            "            \"type\":\"string\",\n" +
            "            \"maxlen\":255\n" +
            "        },\n" +
            "        \"iconname\":\"icon-dp_light\",\n" +
            "        \"id\":5,\n" +
            "        \"type\":\"obj\",\n" +
            "        \"desc\":\"\"\n" +
            "    }\n" +
            "]";


    /**
     * This list is shared by all lookups below and keeps the entries in JSON order.
     */
    public static final List<SchemaBean> schemaList = JSONArray.parseArray(DEFAULT_SCHEMA_JSON, SchemaBean.class);


    public static SchemaBean getSchemaByCode(String code) {
        for (SchemaBean schemaBean : schemaList) {
            // Returns the first entry whose code matches exactly; the codes in the default JSON
            // are unique, so order does not decide the result here.
            if (schemaBean.getCode().equals(code))
                return schemaBean;
        }
        return null;
    }

    public static ValueSchemaBean getValueSchemaByCode(String code) {
        SchemaBean schemaBean = getSchemaByCode(code);
        if (schemaBean != null) {
            return JSONObject.parseObject(schemaBean.getProperty(), ValueSchemaBean.class);
        }
        // An unknown code yields an empty ValueSchemaBean rather than null, so its min and max
        // keep whatever defaults the bean has.
        return new ValueSchemaBean();
    }

    public static EnumRange getWorkModeByCode(String code) {
        SchemaBean schemaBean = getSchemaByCode(code);
        if (schemaBean != null) {
            // The enum entry's property holds range and type, which are parsed into EnumRange; an
            // unknown code returns an empty EnumRange.
            return JSONObject.parseObject(schemaBean.getProperty(), EnumRange.class);
        }
        return new EnumRange();
    }

    public static ValueSchemaBean getBrightSchema() {
        // The brightness and temperature codes come from DpFuncName, so they must equal codes in
        // the JSON for the range to be found.
        return getValueSchemaByCode(DpFuncName.BRIGHT.getDpName());
    }

    public static ValueSchemaBean getTemperatureSchema() {
        return getValueSchemaByCode(DpFuncName.TEMPERATURE.getDpName());
    }

    public static EnumRange getWorkModeSchema() {
        return getWorkModeByCode(DpFuncName.WOEK_MODE.getDpName());
    }

    public static String getWorkModeWhite() {
        // The indexes rely on the order of the range array in the JSON: 0 is white, 1 is colour
        // and 2 is scene.
        return getWorkModeSchema().getValues().get(0);
    }

    public static String getWorkModeColour() {
        return getWorkModeSchema().getValues().get(1);
    }

    public static String getWorkModeScene() {
        return getWorkModeSchema().getValues().get(2);
    }


    public static final int CODE_FIRST = 40000;
    public static final int CODE_SECOND = 40001;
    public static final int CODE_THIRD = 40002;


}
