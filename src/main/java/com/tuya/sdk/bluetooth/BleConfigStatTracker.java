/*
 * Records BLE configuration and OTA upgrade statistics for one device at a time in a single shared
 * instance, and hands them to MeshLogReporter. startConfig or startOtaStat clears the shared map,
 * binds it to a device id and stores a type and a start time. otaStatSuccess or otaStatFail then
 * add the result and firmware details, and report only when the device id matches and a type is
 * present. Every method is synchronized on the instance, so starts and reports for different
 * devices cannot interleave.
 */
package com.tuya.sdk.bluetooth;

import android.text.TextUtils;

import com.tuya.smart.android.common.utils.L;

import java.util.HashMap;

public class BleConfigStatTracker {
    public static final String LOG_TAG = "BleConfigStatHelper";
    public static BleConfigStatTracker getInstance(){
        return InstanceHolder.INSTANCE;
    }

    public static class InstanceHolder{
        public static final BleConfigStatTracker INSTANCE = new BleConfigStatTracker();
    }

    public HashMap<String, Object> statParams = new HashMap<>();
    public String currentDevId;


    public synchronized void startConfig(String devId, String type){
        statParams.clear();
        currentDevId = devId;
        statParams.put("type", type);
        statParams.put("beginTime",System.currentTimeMillis());
    }

    /**
     * Derives the type label from osType, feature and deviceType. 100 gives ble_ota_v1_pro when
     * deviceType is 3 and ble_ota_v1 otherwise, and 102 gives ble_ota_v1_plus. For 400, feature 0
     * gives ble_ota_v4 and any other feature gives ble_ota_mcu_v4. Every other osType falls to the
     * v2 labels; for example, osType 200 with feature 1 gives ble_ota_mcu_v2.
     */
    public synchronized void startOtaStat(String devId, int osType, int feature, int deviceType){
        statParams.clear();
        currentDevId = devId;
        String type = "";
        if (osType == 100){
            if (deviceType == 3){
                type = "ble_ota_v1_pro";
            }else{
                type = "ble_ota_v1";
            }
        }else if (osType == 102){
            type = "ble_ota_v1_plus";
        }else if (osType == 400){
            if (feature == 0){
                type = "ble_ota_v4";
            }else{
                type = "ble_ota_mcu_v4";
            }
        }else{
            if (feature == 0){
                type = "ble_ota_v2";
            }else{
                type = "ble_ota_mcu_v2";
            }
        }
        statParams.put("type", type);
        statParams.put("beginTime", System.currentTimeMillis());
    }

    public synchronized void otaStatSuccess(String devId, String pid, long firmwareSize, String firmwareVersion){
        // The type check rejects calls made before any start method has filled the map. Because
        // startConfig also sets type, an OTA report is accepted after a startConfig for the same
        // device.
        if (TextUtils.equals(currentDevId, devId) && statParams.containsKey("type")){
            statParams.put("result", "success");
            statParams.put("pid", pid);
            statParams.put("firmwareSize", firmwareSize);
            statParams.put("firmwareVersion", firmwareVersion);
            statParams.put("endTime", System.currentTimeMillis());
            // Reported under a different event key from the beacon tracker. The map is left
            // populated, so a second call reports again.
            MeshLogReporter.reportEvent("09ab59808da00453664333dcf339af58", statParams);
        }else{
            L.e(LOG_TAG, "configStatSuccess: devId not match oldId = " + currentDevId + ", nowId = " + devId);
        }
    }

    public synchronized void otaStatFail(String devId, String pid, String errorMsg, long firmwareSize, String firmwareVersion){
        if (TextUtils.equals(currentDevId, devId) && statParams.containsKey("type")){
            statParams.put("endTime", System.currentTimeMillis());
            // Unlike the beacon failure path, pid is written unconditionally and may be null.
            statParams.put("pid", pid);
            statParams.put("result", "failure");
            statParams.put("firmwareSize", firmwareSize);
            statParams.put("firmwareVersion", firmwareVersion);
            statParams.put("errorMsg", errorMsg);
            MeshLogReporter.reportEvent("09ab59808da00453664333dcf339af58", statParams);
        }else{
            L.e(LOG_TAG, "otaStatFail: devId not match oldId = " + currentDevId + ", nowId = " + devId);
        }
    }
}
