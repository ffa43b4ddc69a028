/*
 * Tracks BLE connection attempts for analytics, keyed by uuid so several can run at once.
 * connectStatStart creates a map for each uuid. The first success or failure call for that uuid
 * completes the map, reports it through MeshLogReporter and drops the entry. Calls for a uuid with
 * no pending entry do nothing.
 */
package com.tuya.sdk.ble.core.analysis;

import com.tuya.sdk.bluetooth.MeshLogReporter;

import java.util.HashMap;

/**
 * 蓝牙连接统计
 */
public enum BleConnectStatHelper {
    INSTANCE;
    /**
     * Holds only attempts that have started and not yet reported.
     */
    public HashMap<String, HashMap<String, Object>> mapList = new HashMap<>();

    /**
     * 统计开始
     */
    public synchronized void connectStatStart(String uuid, boolean isSecurity, boolean isManual) {
        // Starting again for a uuid replaces any pending entry, losing its begin time.
        HashMap<String, Object> map = new HashMap<>();
        map.put("beginTime", System.currentTimeMillis());
        // isManual and isSecurity together pick one of four type labels. For example, manual and
        // secure gives ble_direct_connect_ble_security.
        if (isManual) {
            map.put("type", isSecurity ? "ble_direct_connect_ble_security" : "ble_direct_connect_ble");
        } else {
            map.put("type", isSecurity ? "ble_connect_ble_security" : "ble_connect_ble");
        }
        mapList.put(uuid, map);
    }

    /**
     * 统计成功
     */
    public synchronized void connectStatSuccess(String uuid, String pid) {
        HashMap<String, Object> map = mapList.get(uuid);
        if (map != null) {
            map.put("result", "success");
            map.put("uuid", uuid);
            map.put("pid", pid);
            map.put("endTime", System.currentTimeMillis());
            MeshLogReporter.reportEvent("c29bb3a9fe300fcc9dee70068309a5c5", map);
            // Removing the entry means a later call for the same uuid is ignored until a new
            // start.
            mapList.remove(uuid);
        }
    }

    /**
     * 统计失败
     */
    public synchronized void connectStatFail(String uuid, String pid, int code, String errMsg) {
        HashMap<String, Object> map = mapList.get(uuid);
        if (map != null) {
            String step = "";
            String errorMsg = "";
            // This table differs from the pairing one: 206 also counts as a connect failure and
            // 115 as a pair failure, while codes such as 110 fall through to the unknown default.
            switch (code) {
                case 111:
                    step = "ble_timeout";
                    errorMsg = "TUYA_BLE_TIMEOUT";
                    break;
                case 200:
                case 201:
                case 203:
                case 206:
                    step = "ble_connect";
                    errorMsg = "TUYA_BLE_CONNECT_FAILURE";
                    break;
                case 107:
                case 115:
                    step = "ble_pair";
                    errorMsg = "TUYA_BLE_PAIR_FAILURE";
                    break;
                case 101:
                    step = "ble_get_devinfo";
                    errorMsg = "TUYA_BLE_QRY_DEV_INFO_FAILURE";
                    break;
                default: {
                    step = "unknown code " + code;
                    errorMsg = "unknown msg = " + errMsg;
                }
                break;
            }
            map.put("endTime", System.currentTimeMillis());
            map.put("uuid", uuid);
            map.put("pid", pid);
            map.put("result", "failure");
            map.put("step", step);
            map.put("errorMsg", errorMsg);
            MeshLogReporter.reportEvent("c29bb3a9fe300fcc9dee70068309a5c5", map);
            mapList.remove(uuid);
        }
    }
}
