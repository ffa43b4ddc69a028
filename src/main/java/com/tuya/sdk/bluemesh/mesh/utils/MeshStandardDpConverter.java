/*
 * Translates device data points between code names and numeric id keys using a schema map, with
 * fastjson for JSON text. Both directions iterate the schema entries, so keys that the schema does
 * not cover are dropped from the output. The string variants wrap the map variants: one serialises
 * the result, the other parses its input first.
 */
package com.tuya.sdk.bluemesh.mesh.utils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.tuya.smart.android.device.bean.SchemaBean;

import java.util.HashMap;
import java.util.Map;

/**
 * dp转换工具类
 *
 */
public class MeshStandardDpConverter {


    /**
     * 功能点名称映射成数字功能点
     */
    public static String convertCodeToIdString(Map<String, Object> dpCodes, Map<String, SchemaBean> schemaMap) {
        return JSONObject.toJSONString(convertCodeToIdMap(dpCodes, schemaMap));
    }


    /**
     * For each schema entry whose code is a key in dpCodes, the value is copied under that entry's
     * id. Example: entry {id "1", code "switch"} with dpCodes {switch: true, x: 5} gives {"1":
     * true}, and x is dropped.
     */
    public static Map<String, Object> convertCodeToIdMap(Map<String, Object> dpCodes, Map<String, SchemaBean> schemaMap) {
        HashMap<String, Object> dpIds = new HashMap<>();
        for (Map.Entry<String, SchemaBean> item : schemaMap.entrySet()) {
            SchemaBean itemSchema = item.getValue();
            String code = itemSchema.getCode();
            if (dpCodes.containsKey(code)) {
                dpIds.put(itemSchema.getId(), dpCodes.get(code));
            }
        }
        return dpIds;
    }

    /**
     * 数字功能点映射为功能点名称
     */
    public static String convertId2CodeStr(Map<String, Object> dpIds, Map<String, SchemaBean> schemaMap) {
        return JSONObject.toJSONString(convertIdToCodeMap(dpIds, schemaMap));
    }


    /**
     * 数字功能点map转名称功能点map
     */
    public static Map<String, Object> convertIdToCodeMap(Map<String, Object> dpIds, Map<String, SchemaBean> schemaMap) {

        // Presence is tested by the schema map's own key, and the output is keyed by the entry's
        // code.
        HashMap<String, Object> dpCodes = new HashMap<>();
        for (Map.Entry<String, SchemaBean> item : schemaMap.entrySet()) {
            String dpId = item.getKey();
            SchemaBean itemSchema = item.getValue();
            String code = itemSchema.getId();
            if (dpIds.containsKey(dpId)) {
                dpCodes.put(itemSchema.getCode(), dpIds.get(code));
            }
        }
        return dpCodes;
    }

    /**
     * 数字功能点json数据映射为功能点名称map
     */
    public static Map<String, Object> convertIdToCodeMap(String dpIdStr, Map<String, SchemaBean> schemaMap) {
        // Parses the JSON object text into a HashMap, then maps it with the map overload.
        HashMap<String, Object> dpIdMap = JSON.parseObject(dpIdStr, new TypeReference<HashMap<String, Object>>() {
        });
        return convertIdToCodeMap(dpIdMap, schemaMap);
    }


}
