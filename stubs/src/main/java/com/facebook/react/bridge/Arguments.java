/* Stand-in for React Native's runtime, which can't run here (its JavaScript engine is native): only the members that this project calls. */
package com.facebook.react.bridge;

import java.util.List;
import java.util.Map;

public class Arguments {
    /**
     * Gives a plain Java map, unlike React Native, whose createMap and createArray return
     * native-backed writable objects that need its native library loaded.
     */
    public static WritableMap createMap() {
        return new JavaOnlyMap();
    }

    public static WritableArray createArray() {
        return new JavaOnlyArray();
    }

    @SuppressWarnings("unchecked")
    private static Object makeNative(Object value) {
        if (value instanceof Map) {
            return makeNativeMap((Map<String, Object>) value);
        } else if (value instanceof List) {
            WritableArray array = createArray();
            for (Object item : (List<Object>) value) {
                Object nativeItem = makeNative(item);
                if (nativeItem == null) {
                    array.pushNull();
                } else if (nativeItem instanceof Boolean) {
                    array.pushBoolean((Boolean) nativeItem);
                } else if (nativeItem instanceof Number) {
                    array.pushDouble(((Number) nativeItem).doubleValue());
                } else if (nativeItem instanceof WritableMap) {
                    array.pushMap((WritableMap) nativeItem);
                } else if (nativeItem instanceof WritableArray) {
                    array.pushArray((WritableArray) nativeItem);
                } else {
                    array.pushString(nativeItem.toString());
                }
            }
            return array;
        }
        return value;
    }

    public static WritableMap makeNativeMap(Map<String, Object> objects) {
        WritableMap map = createMap();
        if (objects == null) {
            return map;
        }
        for (Map.Entry<String, Object> entry : objects.entrySet()) {
            String key = entry.getKey();
            Object value = makeNative(entry.getValue());
            if (value == null) {
                map.putNull(key);
            } else if (value instanceof Boolean) {
                map.putBoolean(key, (Boolean) value);
            } else if (value instanceof Number) {
                map.putDouble(key, ((Number) value).doubleValue());
            } else if (value instanceof WritableMap) {
                map.putMap(key, (WritableMap) value);
            } else if (value instanceof WritableArray) {
                map.putArray(key, (WritableArray) value);
            } else {
                map.putString(key, value.toString());
            }
        }
        return map;
    }
}
