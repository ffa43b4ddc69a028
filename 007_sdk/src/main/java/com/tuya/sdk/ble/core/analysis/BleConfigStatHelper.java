/*
 * Records one BLE pairing attempt at a time as a key/value map and reports it through
 * MeshLogReporter.commitScene when the attempt ends. configStatStart must run first: it clears the
 * shared map, remembers the device uuid, and stamps the type and start time. configStatSuccess or
 * configStatFail then add the outcome. They report only when their uuid equals the remembered one;
 * otherwise they just log an error. All three methods are synchronized on the single enum
 * instance, so the start and finish calls may come from different threads.
 */
package com.tuya.sdk.ble.core.analysis;

import android.text.TextUtils;

import com.tuya.sdk.blelib.utils.StringUtils;
import com.tuya.sdk.bluetooth.MeshLogReporter;
import com.tuya.smart.android.common.utils.L;

import java.util.HashMap;

/**
 * <p>
 * Note: 数据采集，统计
 * </p>
 */
public enum BleConfigStatHelper {
    /**
     * The only instance. It is created when the enum class is initialized and is shared by every
     * caller in the process.
     */
    INSTANCE;

    public static final String TAG = "BleConfigStatHelper";

    /**
     * Holds the fields of the current attempt only. Every start wipes it, so a start for another
     * device before the first one finishes drops the first device's begin time and type.
     */
    public HashMap<String, Object> logMap = new HashMap<>();
    /**
     * The uuid from the latest configStatStart. It is null until the first start, and
     * TextUtils.equals treats two nulls as equal.
     */
    public String curUuid;


    BleConfigStatHelper() {
    }

    /**
     * isSecurity only selects which of the two type labels is stored.
     */
    public synchronized void configStatStart(String uuid, boolean isSecurity) {
        logMap.clear();
        curUuid = uuid;
        logMap.put("type", isSecurity ? "ble_config_ble_security" : "ble_config_ble");
        logMap.put("beginTime", System.currentTimeMillis());
    }

    public synchronized void configStatSuccess(String uuid, String pid) {
        // Reports only for the attempt being tracked. A late callback carrying another uuid is
        // logged and dropped without touching the map.
        if (TextUtils.equals(uuid, curUuid)) {
            logMap.put("result", "success");
            logMap.put("uuid", uuid);
            logMap.put("pid", pid);
            logMap.put("endTime", System.currentTimeMillis());
            MeshLogReporter.commitScene("a5edb7fb59a6b10ff6959150ddf73388", logMap);
        } else {
            L.e(TAG, "configStatSuccess: devId not match oldUuid = " + curUuid + ", nowUuid= " + uuid);
        }
    }

    public synchronized void configStatFail(String uuid, String pid,int errorCode, String errorMessage) {
        if (TextUtils.equals(uuid, curUuid)) {
            String errorStep;
            // Maps the error code to a step name and usually replaces the message with a fixed
            // constant. For 103, 105 and 110 the caller's message is kept unless
            // StringUtils.isBlank reports it blank. Example: code 103 with "server busy" keeps
            // "server busy", while code 101 with any message gets the fixed device-info constant.
            switch (errorCode) {
                case 101:
                case 121:
                case 205204:
                case 205205:
                    errorStep = "ble_get_devinfo";
                    errorMessage = "TUYA_BLE_QRY_DEV_INFO_FAILURE";
                    break;
                case 103:
                    errorStep = "ble_register";
                    if (StringUtils.isBlank(errorMessage)) {
                        errorMessage = "TUYA_BLE_REGISTER_FAILURE";
                    }
                    break;
                case 105:
                    errorStep = "ble_active";
                    if (StringUtils.isBlank(errorMessage)) {
                        errorMessage = "TUYA_BLE_ACTIVE_FAILURE";
                    }
                    break;
                case 107:
                case 205213:
                    errorStep = "ble_pair";
                    errorMessage = "TUYA_BLE_PAIR_FAILURE";
                    break;
                case 110:
                    errorStep = "ble_get_key";
                    if (StringUtils.isBlank(errorMessage)) {
                        errorMessage = "TUYA_BLE_GET_KEY_FAILURE";
                    }
                    break;
                case 111:
                    errorStep = "ble_timeout";
                    errorMessage = "TUYA_BLE_TIMEOUT";
                    break;
                case 113:
                    errorStep = "ble_config_cancel";
                    errorMessage = "TUYA_BLE_CONFIG_CANCEL";
                    break;
                case 114:
                    errorStep = "ble_already_bind";
                    errorMessage = "TUYA_BLE_ALREADY_BIND";
                    break;
                case 115:
                    errorStep = "ble_set_pwd";
                    errorMessage = "TUYA_BLE_PWD_FAILURE";
                    break;
                case 116:
                    errorStep = "ble_server_get_devinfo";
                    errorMessage = "TUYA_BLE_SERVER_GET_DEVINFO";
                    break;
                case 124:
                    errorStep = "ble_guest_not_support_bind";
                    errorMessage = "TUYA_BLE_GUEST_ALREADY_BIND";
                    break;
                case 125:
                    errorStep = "ble_device_already_bind";
                    errorMessage = "TUYA_BLE_DEVICE_ALREADY_BIND";
                    break;
                case 200:
                case 205101:
                case 205105:
                    errorStep = "ble_connect";
                    errorMessage = "TUYA_BLE_CONNECT_FAILURE";
                    break;
                case 201:
                case 205102:
                case 205103:
                    errorStep = "ble_discover_service";
                    errorMessage = "TUYA_BLE_DISCOVER_SERVICE_FAILURE";
                    break;
                case 203:
                case 205104:
                    errorStep = "ble_notify_error";
                    errorMessage = "TUYA_BLE_NOTIFY_FAILURE";
                    break;
                // Unlisted codes keep both inputs in the text. Code 999 with message "x" gives
                // step "unknown code 999" and errorMsg "unknown msg = x"; a null message becomes
                // "unknown msg = null".
                default:
                    errorStep = "unknown code " + errorCode;
                    errorMessage = "unknown msg = " + errorMessage;
                    break;
            }
            // This is the same map the start call filled, so the beginTime and type set there are
            // reported together with these outcome fields.
            logMap.put("endTime", System.currentTimeMillis());
            logMap.put("uuid", uuid);
            logMap.put("pid", pid);
            logMap.put("result", "failure");
            logMap.put("step", errorStep);
            logMap.put("errorMsg", errorMessage);
            MeshLogReporter.commitScene("a5edb7fb59a6b10ff6959150ddf73388", logMap);
        } else {
            L.e(TAG, "configStatSuccess: devId not match oldId = " + curUuid + ", nowId = " + uuid);
        }
    }

}
