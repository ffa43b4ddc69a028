package com.tuya.sdk.bluetooth;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.tuya.smart.android.device.bean.SchemaBean;

import java.util.HashMap;
import java.util.Map;

/**
 * Maps data point values between schema codes and numeric ids. Entries with no matching schema
 * entry are dropped.
 */
public class DpCodeConverter {

    /**
     * 根据功能信息 (code : id)将dp值array {"power":true}转换为 {"1":true}
     *
     * @param dps    dps值
     * @param bodies dp功能
     * @return id to dps
     */
    public static String convertCodeToIdJson(Map<String, Object> dps, Map<String, SchemaBean> bodies) {
        return JSONObject.toJSONString(convertCodeToId(dps, bodies));
    }

    /**
     * 根据功能信息 (code : id)将dp值array {"power":true}转换为 {"1":true}
     *
     * @param dps    dps值
     * @param bodies dp功能
     * @return id to dps
     */
    public static Map<String, Object> convertCodeToId(Map<String, Object> dps, Map<String, SchemaBean> bodies) {
        String id;
        String code;
        Map<String, Object> dpsResult = new HashMap<>();

        // If two schema entries share a code, the id from the later entry iterated wins. HashMap
        // order makes that choice unpredictable.
        for (Map.Entry<String, SchemaBean> mode : bodies.entrySet()) {
            SchemaBean body = mode.getValue();
            code = body.getCode();

            if (dps.containsKey(code)) {
                id = body.getId();
                dpsResult.put(id, dps.get(code));
            }
        }
        return dpsResult;
    }

    /**
     * 根据功能信息(id, code) 将 { "1": true }转成{ "power": true }
     *
     * @param dps    dps值
     * @param bodies dp功能
     * @return code - dps
     */
    public static String convertIdToCodeJson(Map<String, Object> dps, Map<String, SchemaBean> bodies) {
        return JSONObject.toJSONString(convertIdToCode(dps, bodies));
    }

    /**
     * 根据功能信息(id, code) 将 { "1": true }转成{ "power": true }
     *
     * @param dps    dps值
     * @param bodies dp功能
     * @return code - dps
     */
    public static Map<String, Object> convertIdToCode(Map<String, Object> dps, Map<String, SchemaBean> bodies) {

        String id;
        String code;
        Map<String, Object> dpsResult = new HashMap<>();

        for (Map.Entry<String, SchemaBean> mode : bodies.entrySet()) {
            id = mode.getKey();
            SchemaBean body = mode.getValue();
            // This variable holds the schema id, not the code. The value lookup uses that id,
            // while the presence check uses the map key, so the two must be equal for a value to
            // carry over.
            code = body.getId();

            if (dps.containsKey(id)) {
                dpsResult.put(body.getCode(), dps.get(code));
            }
        }
        return dpsResult;
    }

    public static Map<String, Object> parseJsonAndConvertIdToCode(String dpsJson, Map<String, SchemaBean> bodies) {
        // A null or malformed JSON string is passed straight to fastjson, so whatever it returns
        // or throws reaches the caller.
        Map<String, Object> dps = JSON.parseObject(dpsJson, new TypeReference<HashMap<String, Object>>() {
        });
        return convertIdToCode(dps, bodies);
    }
}
