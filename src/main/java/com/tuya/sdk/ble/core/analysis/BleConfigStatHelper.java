/*
 * Tracks one BLE pairing attempt at a time for analytics. configStatStart clears the shared map
 * and remembers the uuid. A later success or failure call for that same uuid fills in the result
 * fields and reports the map through MeshLogReporter. Calls for any other uuid are only logged as
 * errors and report nothing. All three methods are synchronized on the single enum instance, so
 * they run one at a time against each other.
 */
package com.tuya.sdk.ble.core.analysis;

import android.text.TextUtils;

import com.tuya.sdk.bluetooth.MeshLogReporter;
import com.tuya.smart.android.common.utils.L;

import java.util.HashMap;

/**
 * 蓝牙配网统计
 * 1、蓝牙普通链接
 * 2、蓝牙 ble 安全码链接
 */
public enum BleConfigStatHelper {
    INSTANCE;
    public static final String TAG = "BleConfigStatHelper";
    public String curUuid;
    /**
     * The map is reused across attempts and only configStatStart empties it, so report fields stay
     * in it until the next start.
     */
    public HashMap<String, Object> logMap = new HashMap<>();

    /**
     * 统计开始
     */
    public synchronized void configStatStart(String uuid, boolean isSecurity) {
        logMap.clear();
        curUuid = uuid;
        // isSecurity picks the secure-code label over the plain one.
        logMap.put("type", isSecurity ? "ble_config_ble_security" : "ble_config_ble");
        logMap.put("beginTime", System.currentTimeMillis());
    }

    /**
     * 统计成功
     */
    public synchronized void configStatSuccess(String uuid, String pid) {
        // TextUtils.equals treats two nulls as equal, so a null uuid matches when start was also
        // given null.
        if (TextUtils.equals(uuid, curUuid)) {
            logMap.put("result", "success");
            logMap.put("uuid", uuid);
            logMap.put("pid", pid);
            logMap.put("endTime", System.currentTimeMillis());
            MeshLogReporter.reportEvent("a5edb7fb59a6b10ff6959150ddf73388", logMap);
        } else {
            L.e(TAG, "configStatSuccess: devId not match oldUuid = " + curUuid + ", nowUuid= " + uuid);
        }
    }

    /**
     * 统计失败
     */
    public synchronized void configStatFail(String uuid, String pid, int code, String errMsg) {
        if (TextUtils.equals(uuid, curUuid)) {
            String step = "";
            String errorMsg = "";
            // Maps a numeric failure code to a step and a fixed message. For example, code 201
            // gives step ble_connect and TUYA_BLE_CONNECT_FAILURE, while code 999 gives step
            // unknown code 999 and a message built from the caller's errMsg. Only the default case
            // uses errMsg.
            switch (code) {
                case 111:
                    step = "ble_timeout";
                    errorMsg = "TUYA_BLE_TIMEOUT";
                    break;
                case 200:
                case 201:
                case 203:
                    step = "ble_connect";
                    errorMsg = "TUYA_BLE_CONNECT_FAILURE";
                    break;
                case 110:
                    step = "ble_get_key";
                    errorMsg = "TUYA_BLE_GET_KEY_FAILURE";
                    break;

                case 107:
                    step = "ble_pair";
                    errorMsg = "TUYA_BLE_PAIR_FAILURE";
                    break;
                case 115:
                    step = "ble_set_pwd";
                    errorMsg = "TUYA_BLE_PWD_FAILURE";
                    break;
                case 101:
                    step = "ble_get_devinfo";
                    errorMsg = "TUYA_BLE_QRY_DEV_INFO_FAILURE";
                    break;

                case 103:
                    step = "ble_register";
                    errorMsg = "TUYA_BLE_REGISTER_FAILURE";
                    break;

                case 105:
                    step = "ble_active";
                    errorMsg = "TUYA_BLE_ACTIVE_FAILURE";
                    break;
                case 114: {
                    step = "ble_already_bind";
                    errorMsg = "TUYA_BLE_ALREADY_BIND";
                    break;
                }
                case 113: {
                    step = "ble_config_cancel";
                    errorMsg = "TUYA_BLE_CONFIG_CANCEL";
                    break;
                }
                default: {
                    step = "unknown code " + code;
                    errorMsg = "unknown msg = " + errMsg;
                }
                break;
            }

            // Success and failure report under the same event name and are told apart by the
            // result field.
            logMap.put("endTime", System.currentTimeMillis());
            logMap.put("uuid", uuid);
            logMap.put("pid", pid);
            logMap.put("result", "failure");
            logMap.put("step", step);
            logMap.put("errorMsg", errorMsg);
            MeshLogReporter.reportEvent("a5edb7fb59a6b10ff6959150ddf73388", logMap);
        } else {
            L.e(TAG, "configStatSuccess: devId not match oldId = " + curUuid + ", nowId = " + uuid);
        }
    }

}
