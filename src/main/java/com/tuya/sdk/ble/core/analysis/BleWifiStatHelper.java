/*
 * Logs BLE-plus-Wi-Fi provisioning through the ITuyaLogPlugin service in two ways. The record
 * methods form one traced event: startBleWifiConfigRecord creates a new traceId and begins the
 * event, traceBleWifiConfigRecord adds steps, and endBleWifiConfigRecord closes it. All three are
 * tied together by the shared traceId, so one session must call them in that order. The
 * onConfigStatEvent methods instead send standalone events carrying the token, type and time. If
 * the log plugin was unavailable when the instance was built, every send is skipped.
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

    /**
     * Fetched once in the constructor. It may be null, which is why every send checks it first.
     */
    public ITuyaLogPlugin mITuyaLogPlugin;
    /**
     * Shared by the start, track and end calls and not synchronized. A start from another thread
     * between those calls moves the later steps onto the new trace.
     */
    public String traceId;
    BleWifiStatHelper() {
        mITuyaLogPlugin = PluginManager.service(ITuyaLogPlugin.class);
        traceId = generateTraceId(this);
    }

    private void startUpdateConfigBusinessLog(Map<String, Object> args, Map<String, Object> specific) {
        if (mITuyaLogPlugin != null) {
            mITuyaLogPlugin.beginEvent("9bdc5e88ec8589fbe7fd49847ef5bc61", traceId, args, specific);
        }
    }

    private void trackUpdateConfigBusinessLog(Map<String, Object> args, Map<String, Object> specific) {
        if (mITuyaLogPlugin != null) {
            mITuyaLogPlugin.trackEvent(traceId, args, specific);
        }
    }

    private void endUpdateConfigBusinessLog(Map<String, Object> args, Map<String, Object> specific) {
        if (mITuyaLogPlugin != null) {
            mITuyaLogPlugin.endEvent(traceId, args, specific);
        }
    }

    private String generateTraceId(Object object) {
        String id = object.getClass().getName() + "@" + Integer.toHexString(object.hashCode()) + "@" + System.currentTimeMillis();
        return MD5Util.md5AsBase64(id);
    }

    public void startBleWifiConfigRecord(String token, boolean isNewVersion) {
        // A new id for each start keeps this session's steps and end separate from the previous
        // session's.
        this.traceId = generateTraceId(this);
        Map<String, Object> args = new HashMap<>();
        args.put("type", isNewVersion ? "wifi_config_ble_wifi_2" : "wifi_config_ble_wifi");
        args.put("token", token);
        startUpdateConfigBusinessLog(args, null);
    }


    public void traceBleWifiConfigRecord(String step) {
        Map<String, Object> args = new HashMap<>();
        args.put("step", step);
        // The step goes in the second (specific) map with null args, whereas start and end put
        // their data in args.
        trackUpdateConfigBusinessLog(null, args);
    }

    public void endBleWifiConfigRecord(boolean isSuccess, String errorMsg) {
        Map<String, Object> args = new HashMap<>();
        // On success the message is dropped. On failure it is added only when non-empty.
        if (isSuccess) {
            args.put("config_result", "success");
        } else {
            args.put("config_result", "failure");
            if (!TextUtils.isEmpty(errorMsg)) {
                args.put("msg", errorMsg);
            }
        }
        endUpdateConfigBusinessLog(args, null);
    }

    /**
     * Behaves like the two-argument overload, plus errorCode, which is also added only on failure
     * and only when non-empty.
     */
    public void endBleWifiConfigRecord(boolean isSuccess, String errorMsg, String errorCode) {
        Map<String, Object> args = new HashMap<>();
        if (isSuccess) {
            args.put("config_result", "success");
        } else {
            args.put("config_result", "failure");
            if (!TextUtils.isEmpty(errorMsg)) {
                args.put("msg", errorMsg);
            }
            if (!TextUtils.isEmpty(errorCode)) {
                args.put("errorCode", errorCode);
            }
        }
        endUpdateConfigBusinessLog(args, null);
    }

    /**
     * Independent of traceId: a one-shot event that is not linked to the begin, track and end
     * session.
     */
    public void onConfigStatEventStart(String packageId, boolean isNewVersion) {
        Map<String, Object> args = new HashMap<>();
        args.put("type", isNewVersion ? "wifi_config_ble_wifi_2" : "wifi_config_ble_wifi");
        args.put("token", packageId);
        if (mITuyaLogPlugin != null) {
            mITuyaLogPlugin.event("bc78b0af622a504d8d1d7dc12bf84f0c", args);
        }
    }


    public void onConfigStatEventFailure(String packageId,String step, boolean isNewVersion) {
        Map<String, Object> args = new HashMap<>();
        args.put("type", isNewVersion ? "wifi_config_ble_wifi_2" : "wifi_config_ble_wifi");
        args.put("token", packageId);
        args.put("step",step);
        // The timestamp is sent as the text form of epoch milliseconds.
        args.put("currentTime",String.valueOf(System.currentTimeMillis()));
        if (mITuyaLogPlugin != null) {
            mITuyaLogPlugin.event("f22f53893cedc95aa34844b792f341ba", args);
        }
    }

    public void onConfigStatEventSuccess(String packageId,int time, boolean isNewVersion) {
        Map<String, Object> args = new HashMap<>();
        args.put("type", isNewVersion ? "wifi_config_ble_wifi_2" : "wifi_config_ble_wifi");
        args.put("token", packageId);
        // time is converted to text as given; this method does not fix its unit.
        args.put("time",String.valueOf(time));
        args.put("currentTime",String.valueOf(System.currentTimeMillis()));
        if (mITuyaLogPlugin != null) {
            mITuyaLogPlugin.event("3c99d3ab3debaf41d896296b490d2a85", args);
        }
    }

}
