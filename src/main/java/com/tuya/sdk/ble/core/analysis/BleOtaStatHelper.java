/*
 * Records one BLE OTA attempt at a time in a shared map and reports it through
 * BleAnalysisLogUtil.event when the attempt ends. otaStatStart must come first. It clears the map,
 * stores the device id, type and begin time. otaStatSuccess or otaStatFail then adds the result
 * fields and sends, but only for the same device id. All three methods synchronize on the single
 * instance, so they do not interleave.
 */
package com.tuya.sdk.ble.core.analysis;

import android.text.TextUtils;

import com.tuya.smart.android.common.utils.L;

import java.util.HashMap;

public class BleOtaStatHelper {

    private static final String TAG = "BleConfigStatHelper";

    public static BleOtaStatHelper getInstance() {
        return BleOtaStatHelper.Inner.instance;
    }

    /**
     * Shared by all calls; only otaStatStart clears it, so values written at the end of an attempt
     * stay until the next start.
     */
    private HashMap<String, Object> logMap = new HashMap<>();
    private String mDevId;

    public synchronized void otaStatStart(String devId,String type) {
        logMap.clear();
        mDevId = devId;
        logMap.put("type",type);
        logMap.put("beginTime",System.currentTimeMillis());
    }

    public synchronized void otaStatSuccess(String devId,String pid,long firmwareSize,String firmwareVersion) {
        // The id match uses TextUtils.equals. For example, otaStatStart("A", ...) followed by
        // otaStatSuccess("B", ...) only logs an error and sends nothing.
        if (TextUtils.equals(mDevId,devId)) {
            logMap.put("result","success");
            logMap.put("pid",pid);
            logMap.put("firmwareSize",firmwareSize);
            logMap.put("firmwareVersion",firmwareVersion);
            logMap.put("endTime",System.currentTimeMillis());
            BleAnalysisLogUtil.event(EventConstant.BleOTA.EVENT_ID_BLE_OTA, logMap);
        }else {
            L.e(TAG, "configStatSuccess: devId not match oldId = " + mDevId + ", nowId = " + devId);
        }
    }

    public synchronized void otaStatFail(String devId, String pid, String errorMsg,long firmwareSize,String firmwareVersion) {
        if (TextUtils.equals(mDevId,devId)) {
            logMap.put("endTime",System.currentTimeMillis());
            logMap.put("pid",pid);
            logMap.put("result","failure");
            logMap.put("firmwareSize",firmwareSize);
            logMap.put("firmwareVersion",firmwareVersion);
            logMap.put("errorMsg",errorMsg);
            BleAnalysisLogUtil.event(EventConstant.BleOTA.EVENT_ID_BLE_OTA, logMap);
        }else {
            L.e(TAG, "otaStatFail: devId not match oldId = " + mDevId + ", nowId = " + devId);
        }
    }


    /**
     * Holds the single instance. It is created when Inner is first initialized, which getInstance
     * triggers.
     */
    public static class Inner {
        public static final BleOtaStatHelper instance = new BleOtaStatHelper();
    }
}
