package com.tuya.smart.panel.base.utils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.tuya.smart.android.device.bean.SchemaBean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

/**
 * Conversions between the script's values and Java's, and events to the script.
 */
public class TYRCTCommonUtil {

    /**
     * What a successful call hands back to the script: {"result": data}.
     */
    public static WritableMap toResult(Object data) {
        Map<String, Object> map = new HashMap<>();
        map.put("result", data);
        return Arguments.makeNativeMap(map);
    }

    /**
     * What a failed call hands back to the script: {"error": message}.
     */
    public static WritableMap toErrorResult(String error) {
        WritableMap map = Arguments.createMap();
        map.putString("error", error);
        return map;
    }

    public static HashMap<String, Object> parseToMap(ReadableMap map) {
        // The cast holds because wholeNumbers converts maps and lists in place and returns the
        // same object.
        return map == null ? new HashMap<String, Object>() : (HashMap<String, Object>) wholeNumbers(map.toHashMap());
    }

    public static ArrayList<Object> parseToList(ReadableArray array) {
        return array == null ? new ArrayList<Object>() : (ArrayList<Object>) wholeNumbers(array.toArrayList());
    }

    /**
     * The script's numbers arrive as doubles; the callers read whole ones as integers, so they are
     * handed on as Integer (Long beyond its range), in nested maps and lists too.
     */
    @SuppressWarnings("unchecked")
    private static Object wholeNumbers(Object value) {
        if (value instanceof Map) {
            // Values are replaced through the entry, which is not a structural change, so the
            // iteration stays valid.
            for (Map.Entry<Object, Object> entry : ((Map<Object, Object>) value).entrySet()) {
                entry.setValue(wholeNumbers(entry.getValue()));
            }
        } else if (value instanceof List) {
            // ListIterator.set replaces each element in place while walking the list.
            ListIterator<Object> items = ((List<Object>) value).listIterator();
            while (items.hasNext()) {
                items.set(wholeNumbers(items.next()));
            }
        } else if (value instanceof Double && (Double) value == ((Double) value).longValue()) {
            long number = ((Double) value).longValue();
            // For example, 42.0 becomes Integer 42, while 3e9 does not fit an int and becomes Long
            // 3000000000.
            return number == (int) number ? (Object) (int) number : (Object) number;
        }
        return value;
    }

    /**
     * A map, or JSON object text, for the script; null gives an empty map.
     */
    public static WritableMap parseToWritableMap(Object data) {
        // Text is parsed as a JSON object. Any other value that is not a Map fails this cast with
        // ClassCastException.
        Map<?, ?> source = data instanceof String ? JSON.parseObject((String) data) : (Map<?, ?>) data;
        Map<String, Object> map = new LinkedHashMap<>();
        if (source != null) {
            for (Map.Entry<?, ?> entry : source.entrySet()) {
                // Keys pass through String.valueOf, so a null key becomes "null". The
                // LinkedHashMap keeps the source's order.
                map.put(String.valueOf(entry.getKey()), entry.getValue());
            }
        }
        return Arguments.makeNativeMap(map);
    }

    /**
     * The schema of each dp, as the launch options carry it.
     */
    public static WritableArray schemaParseToWritableArray(Map<String, SchemaBean> schemaMap) {
        WritableArray array = Arguments.createArray();
        if (schemaMap == null) {
            return array;
        }
        // Entries follow the map's iteration order, and the map's keys are not sent.
        for (SchemaBean schemaBean : schemaMap.values()) {
            WritableMap map = Arguments.createMap();
            map.putString("id", schemaBean.getId());
            map.putString("code", schemaBean.getCode());
            map.putString("name", schemaBean.getName());
            map.putString("mode", schemaBean.getMode());
            map.putString("type", schemaBean.getType());
            map.putString("iconname", schemaBean.getIconname());
            map.putString("schemaType", schemaBean.getSchemaType());
            if (schemaBean.getPassive() != null) {
                // "passive" is left out when unknown, because putBoolean needs a primitive.
                map.putBoolean("passive", schemaBean.getPassive());
            }
            map.putString("property", schemaBean.getProperty());
            array.pushMap(map);
        }
        return array;
    }

    /**
     * The panel configuration, each value as JSON text ("" for none), as the launch options carry it.
     */
    public static WritableMap panelConfigToWritableMap(Map<String, Object> panelConfig) {
        WritableMap map = Arguments.createMap();
        if (panelConfig != null) {
            for (Map.Entry<String, Object> entry : panelConfig.entrySet()) {
                // A String value is JSON-encoded too, so it arrives quoted.
                map.putString(entry.getKey(), entry.getValue() == null ? "" : JSONObject.toJSONString(entry.getValue()));
            }
        }
        return map;
    }

    public static void sendEvent(ReactContext reactContext, String eventName, Object params) {
        // Goes through RCTDeviceEventEmitter, where the script listens by eventName.
        reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit(eventName, params);
    }
}
