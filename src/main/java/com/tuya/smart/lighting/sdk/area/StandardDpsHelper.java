/*
 * Converts between single values and JSON dps strings with fastjson. Each builder writes a one-key
 * object, and each reader parses a dps string and reads one key. Switch, brightness, temperature
 * and mode use codes from DpFuncName, while colour and scene use the two constants here. Readers
 * fall back to false, 0 or an empty string when the key is missing.
 */
package com.tuya.smart.lighting.sdk.area;

import com.alibaba.fastjson.JSONObject;
import com.tuya.smart.lighting.sdk.enums.AreaDpMode;
import com.tuya.smart.lighting.sdk.enums.DpFuncName;
import com.tuya.smart.lighting.sdk.enums.LightDefaultSceneType;

/**
 * Builds and reads an area's standard dps, a JSON object of dp code to value such as
 * {"switch_led":true}.
 */
public final class StandardDpsHelper {
    public static final String COLOUR_DATA = "colour_data";
    public static final String SCENE_DATA = "scene_data";

    /**
     * Private constructor, since the class holds only static helpers and is never instantiated.
     */
    private StandardDpsHelper() {
    }

    /**
     * Builds a fresh one-key object. For example, dps(COLOUR_DATA, "abc") gives
     * {"colour_data":"abc"}.
     */
    private static String dps(String code, Object value) {
        JSONObject object = new JSONObject();
        object.put(code, value);
        return object.toJSONString();
    }

    /**
     * Readers go through this helper so that a parse result of null becomes an empty object, and
     * lookups then fall back to their defaults instead of throwing. Malformed JSON still makes
     * fastjson throw.
     */
    private static JSONObject parse(String dps) {
        JSONObject object = JSONObject.parseObject(dps);
        return object == null ? new JSONObject() : object;
    }

    public static String getAreaSwitchDps(boolean open) {
        return dps(DpFuncName.SWITCH.getDpName(), open);
    }

    public static boolean getAreaSwitchStatus(String dps) {
        // getBooleanValue returns false when the key is missing, so a dps string without the
        // switch code reads as off.
        return parse(dps).getBooleanValue(DpFuncName.SWITCH.getDpName());
    }

    public static String getAreaBrightDps(int value) {
        return dps(DpFuncName.BRIGHT.getDpName(), value);
    }

    /**
     * getIntValue returns 0 when the key is missing, so "{}" reads as brightness 0. Temperature
     * reads the same way.
     */
    public static int getAreaBrightValue(String dps) {
        return parse(dps).getIntValue(DpFuncName.BRIGHT.getDpName());
    }

    public static String getAreaTempratureDps(int value) {
        return dps(DpFuncName.TEMPERATURE.getDpName(), value);
    }

    public static int getAreaTempValue(String dps) {
        return parse(dps).getIntValue(DpFuncName.TEMPERATURE.getDpName());
    }

    public static String getAreaColorDps(String colorData) {
        return dps(COLOUR_DATA, colorData);
    }

    public static String getAreaColorValue(String dps) {
        String value = parse(dps).getString(COLOUR_DATA);
        // Returns an empty string, not null, when the colour key is missing. The mode and scene
        // readers do the same.
        return value == null ? "" : value;
    }

    public static String getModeDps(AreaDpMode mode) {
        // Stores mode.getValue(), not the enum name, so getAreaModeValue returns that value as a
        // string.
        return dps(DpFuncName.WOEK_MODE.getDpName(), mode.getValue());
    }

    public static String getAreaModeValue(String dps) {
        String value = parse(dps).getString(DpFuncName.WOEK_MODE.getDpName());
        return value == null ? "" : value;
    }

    public static String getSceneDps(LightDefaultSceneType type) {
        // Stores type.getValue() under SCENE_DATA, which getSceneValue reads back as a string.
        return dps(SCENE_DATA, type.getValue());
    }

    public static String getSceneValue(String dps) {
        String value = parse(dps).getString(SCENE_DATA);
        return value == null ? "" : value;
    }
}
