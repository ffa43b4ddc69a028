/*
 * Records BLE connection attempts and reports each one's timing and outcome through
 * MeshLogReporter.commitScene. Unlike the pairing helper, it keeps one map per device uuid, so
 * several devices can be tracked at once. connectStatStart opens an entry, and connectStatSuccess
 * or connectStatFail fills it, reports it and removes it. A finish call for a uuid with no open
 * entry does nothing, so each start yields at most one report. Every method is synchronized on the
 * single instance because the shared HashMap is not thread-safe.
 */
package com.tuya.sdk.ble.core.analysis;

import com.tuya.sdk.blelib.utils.StringUtils;
import com.tuya.sdk.bluetooth.MeshLogReporter;

import java.util.HashMap;

public enum BleConnectStatHelper {
    INSTANCE;

    /**
     * Open attempts keyed by device uuid. An entry lives from its start until the first success or
     * failure call for that uuid.
     */
    public HashMap<String, HashMap<String, Object>> mapList = new HashMap<>();

    BleConnectStatHelper() {
    }

    /**
     * The two flags pick one of four type labels: direct gateway connection or ordinary
     * connection, each with or without the security variant.
     */
    public synchronized void connectStatStart(String uuid, boolean isSecurity, boolean isDirectGatewayConnect) {
        HashMap<String, Object> logMap = new HashMap<>();
        logMap.put("beginTime", System.currentTimeMillis());
        if (isDirectGatewayConnect) {
            String type = isSecurity ? "ble_direct_connect_ble_security" : "ble_direct_connect_ble";
            logMap.put("type", type);
        } else {
            String type = isSecurity ? "ble_connect_ble_security" : "ble_connect_ble";
            logMap.put("type", type);
        }
        // A second start for the same uuid replaces the pending entry, which restarts its
        // beginTime.
        mapList.put(uuid, logMap);
    }

    public synchronized void connectStatSuccess(String uuid, String pid) {
        HashMap<String, Object> logMap = mapList.get(uuid);
        // A null entry means no start was recorded or the attempt was already reported, so nothing
        // is sent.
        if (logMap != null) {
            logMap.put("result", "success");
            logMap.put("uuid", uuid);
            logMap.put("pid", pid);
            logMap.put("endTime", System.currentTimeMillis());
            MeshLogReporter.commitScene("c29bb3a9fe300fcc9dee70068309a5c5", logMap);
            // Removing the entry after the commit turns later callbacks for this attempt into
            // no-ops.
            mapList.remove(uuid);
        }
    }

    public synchronized void connectStatFail(String uuid, String pid, int errorCode, String errorMessage) {
        HashMap<String, Object> logMap = mapList.get(uuid);
        if (logMap != null) {
            String errorStep;
            // Uses the same code table as the pairing helper, except that only code 110 keeps a
            // non-blank caller message here; 103 and 105 always get their fixed constants.
            // Example: code 105 with message "timeout" is reported with the active-failure
            // constant, not "timeout".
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
                    errorMessage = "TUYA_BLE_REGISTER_FAILURE";
                    break;
                case 105:
                    errorStep = "ble_active";
                    errorMessage = "TUYA_BLE_ACTIVE_FAILURE";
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
                // Unlisted codes keep the raw values. Code 42 with a null message gives step
                // "unknown code 42" and errorMsg "unknown msg = null".
                default:
                    errorStep = "unknown code " + errorCode;
                    errorMessage = "unknown msg = " + errorMessage;
                    break;
            }
            logMap.put("endTime", System.currentTimeMillis());
            logMap.put("uuid", uuid);
            logMap.put("pid", pid);
            logMap.put("result", "failure");
            logMap.put("step", errorStep);
            logMap.put("errorMsg", errorMessage);
            MeshLogReporter.commitScene("c29bb3a9fe300fcc9dee70068309a5c5", logMap);
            // Removing the entry is done after the commit, so the report still carries the full
            // map.
            mapList.remove(uuid);
        }
    }

}
