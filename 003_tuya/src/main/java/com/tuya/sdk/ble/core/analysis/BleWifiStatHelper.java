/*
 * Sends BLE Wi-Fi configuration analytics to the log plugin, which is looked up once when the
 * single enum instance is built and null-checked before every use, so each call is a no-op without
 * it. There are two independent styles. The start, trace and end trio shares traceId as one traced
 * event. The three onConfigStatEvent calls each send a standalone event. The trio expects
 * startBleWifiConfigRecord first, since it replaces traceId, then any number of trace steps, then
 * one end call. None of these methods lock the shared traceId field.
 */
package com.tuya.sdk.ble.core.analysis;

import android.text.TextUtils;

import com.tuya.sdk.core.PluginManager;
import com.tuya.smart.android.common.utils.MD5Util;
import com.tuya.smart.interior.log.ITuyaLogPlugin;

import java.util.HashMap;
import java.util.Map;

public enum BleWifiStatHelper {
    INSTANCE;
    public ITuyaLogPlugin mITuyaLogPlugin;
    public String traceId;

    BleWifiStatHelper() {
        mITuyaLogPlugin = PluginManager.service(ITuyaLogPlugin.class);
        traceId = generateTraceId(this);
    }

    /**
     * Joins the class name, the hex hash code and the current millisecond time with @, then
     * MD5-hashes the result into Base64, so calls made in different milliseconds normally give
     * different ids.
     */
    private String generateTraceId(Object object) {
        return MD5Util.md5AsBase64(
                object.getClass().getName()
                        + "@"
                        + Integer.toHexString(object.hashCode())
                        + "@"
                        + System.currentTimeMillis());
    }

    /**
     * 开始记录热点配网时的关键业务日志
     */
    private void startUpdateConfigBusinessLog(Map<String, Object> activesMap, Map<String, Object> tagMap) {
        if (mITuyaLogPlugin != null) {
            mITuyaLogPlugin.beginEvent("9bdc5e88ec8589fbe7fd49847ef5bc61", traceId, activesMap, tagMap);
        }
    }

    /**
     * traceEvent 记录关键步骤点
     */

    private void trackUpdateConfigBusinessLog(Map<String, Object> activesMap, Map<String, Object> tagMap) {
        if (mITuyaLogPlugin != null) {
            mITuyaLogPlugin.trackEvent(traceId, activesMap, tagMap);
        }
    }

    /**
     * endEvent 结束记录
     */

    private void endUpdateConfigBusinessLog(Map<String, Object> activesMap, Map<String, Object> tagMap) {
        if (mITuyaLogPlugin != null) {
            mITuyaLogPlugin.endEvent(traceId, activesMap, tagMap);
        }
    }

    public void startBleWifiConfigRecord(String token, boolean appendType) {
        // A fresh id per session keeps this run's steps and end apart from those of earlier runs.
        traceId = generateTraceId(this);
        Map<String, Object> activesMap = new HashMap<>();
        // appendType picks the second Wi-Fi-over-BLE type label. The same choice recurs in the
        // one-shot events.
        String type = appendType ? "wifi_config_ble_wifi_2" : "wifi_config_ble_wifi";
        activesMap.put("type", type);
        activesMap.put("token", token);
        startUpdateConfigBusinessLog(activesMap, null);
    }

    /**
     * Each call adds one step, tied to the session only through the current traceId.
     */
    public void traceBleWifiConfigRecord(String idStep) {
        Map<String, Object> tagMap = new HashMap<>();
        tagMap.put("step", idStep);
        trackUpdateConfigBusinessLog(null, tagMap);
    }

    public void endBleWifiConfigRecord(boolean result, String errMsg) {
        Map<String, Object> tagMap = new HashMap<>();

        // On failure, msg is added only when errMsg is non-empty, so a null or blank message
        // leaves just config_result.
        if (result) {
            tagMap.put("config_result", "success");
        } else {
            tagMap.put("config_result", "failure");
            if (!TextUtils.isEmpty(errMsg)) {
                tagMap.put("msg", errMsg);
            }
        }
        endUpdateConfigBusinessLog(tagMap, null);
    }

    /**
     * 热点配网统计开始，记录配网类型和 token
     */
    public void onConfigStatEventStart(String token, boolean appendType) {
        Map<String, Object> activesMap = new HashMap<>();
        String configType = appendType ? "wifi_config_ble_wifi_2" : "wifi_config_ble_wifi";
        activesMap.put("type", configType);
        activesMap.put("token", token);
        if (mITuyaLogPlugin != null) {
            mITuyaLogPlugin.event("bc78b0af622a504d8d1d7dc12bf84f0c", activesMap);
        }
    }

    /**
     * 热点配网失败，记录失败步骤和当前时间
     */
    public void onConfigStatEventFailure(String token, String idError, boolean appendType) {
        Map<String, Object> activesMap = new HashMap<>();
        String configType = appendType ? "wifi_config_ble_wifi_2" : "wifi_config_ble_wifi";
        activesMap.put("type", configType);
        activesMap.put("token", token);

        // The reported step is the caller's failure id, with the send time added as a decimal
        // string.
        activesMap.put("step", idError);
        activesMap.put("currentTime", String.valueOf(System.currentTimeMillis()));
        if (mITuyaLogPlugin != null) {
            mITuyaLogPlugin.event("f22f53893cedc95aa34844b792f341ba", activesMap);
        }
    }

    /**
     * 热点配网成功，记录耗时和当前时间戳
     */

    public void onConfigStatEventSuccess(String token, int time, boolean appendType) {
        Map<String, Object> activesMap = new HashMap<>();
        String configType = appendType ? "wifi_config_ble_wifi_2" : "wifi_config_ble_wifi";
        activesMap.put("type", configType);
        activesMap.put("token", token);
        // All values sent are strings, so time and currentTime are converted with String.valueOf.
        activesMap.put("time", String.valueOf(time));
        activesMap.put("currentTime", String.valueOf(System.currentTimeMillis()));
        if (mITuyaLogPlugin != null) {
            mITuyaLogPlugin.event("3c99d3ab3debaf41d896296b490d2a85", activesMap);
        }
    }


}
