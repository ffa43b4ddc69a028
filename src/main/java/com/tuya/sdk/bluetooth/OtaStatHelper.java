/*
 * Collects timing and result fields for one firmware update or config run at a time, then reports
 * them as a single event. A start method clears the shared statParams map, records the device id,
 * a type string and beginTime. statSuccess or statFail then adds the outcome and passes the same
 * map to MeshLogReporter, but only when their devId matches the one recorded at start. Callers
 * therefore need a start before each report, and a new start discards any earlier unreported data.
 */
package com.tuya.sdk.bluetooth;

import android.text.TextUtils;

import com.tuya.smart.android.common.utils.L;

import java.util.HashMap;

public class OtaStatHelper {

    public static final String TAG = "BleConfigStatHelper";
    /**
     * One map shared by every run; start methods clear it, but reporting does not, so it holds the
     * last run's fields until the next start.
     */
    public HashMap<String, Object> statParams = new HashMap<>();
    public String devId;

    /**
     * The holder class is loaded only on first use, so the single instance is created lazily by
     * the JVM's class initialization.
     */
    public static OtaStatHelper getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * The configType string is stored as given, with no mapping.
     */
    public synchronized void startConfigStat(String startDevId, String configType) {
        statParams.clear();
        this.devId = startDevId;
        statParams.put("type", configType);
        statParams.put("beginTime", System.currentTimeMillis());
    }

    /**
     * Maps the numbers to a type string: otaType 100 gives v1_pro when type is 3 and v1 otherwise,
     * 102 gives v1_plus, 400 gives v4 or mcu_v4 by isMcu, and any other value gives v2 or mcu_v2;
     * for example 200 with isMcu 1 gives ble_ota_mcu_v2.
     */
    public synchronized void startOtaStat(String devId, int otaType, int isMcu, int type) {
        statParams.clear();
        this.devId = devId;
        String statType = null;
        if (otaType == 100) {
            if (type == 3) {
                statType = BleConfigKeys.OtaConstants.OTA_TYPE_V1_PRO;
            } else {
                statType = BleConfigKeys.OtaConstants.OTA_TYPE_V1;
            }
        } else if (otaType == 102) {
            statType = BleConfigKeys.OtaConstants.OTA_TYPE_V1_PLUS;
        } else if (otaType == 400) {
            statType = isMcu == 0 ? BleConfigKeys.OtaConstants.OTA_TYPE_V4 : BleConfigKeys.OtaConstants.OTA_TYPE_MCU_V4;
        } else {
            statType = isMcu == 0 ? BleConfigKeys.OtaConstants.OTA_TYPE_V2 : BleConfigKeys.OtaConstants.OTA_TYPE_MCU_V2;
        }
        statParams.put("type", statType);
        statParams.put("beginTime", System.currentTimeMillis());
    }

    public synchronized void statSuccess(String devId, String mPid, long fileSize, String firmVer) {
        // Before any start call this.devId is null, so a report then matches only a null devId; a
        // mismatch is only logged and nothing is sent.
        if (TextUtils.equals(this.devId, devId)) {
            statParams.put("result", "success");
            statParams.put("pid", mPid);
            statParams.put("firmwareSize", fileSize);
            statParams.put("firmwareVersion", firmVer);
            statParams.put("endTime", System.currentTimeMillis());
            // The live map is passed rather than a copy, so a later start clearing it also changes
            // what the reporter holds if it keeps the reference.
            MeshLogReporter.reportEvent(BleConfigKeys.OtaConstants.OTA_EVENT_ID, statParams);
        } else {
            L.e(TAG, "configStatSuccess: devId not match oldId = " + this.devId + ", nowId = " + devId);
        }
    }

    /**
     * Records the same fields as statSuccess plus statMsg as "errorMsg", with result "failure".
     */
    public synchronized void statFail(String devId, String mPid, String statMsg, long fileSize, String firmVer) {
        if (TextUtils.equals(this.devId, devId)) {
            statParams.put("endTime", System.currentTimeMillis());
            statParams.put("pid", mPid);
            statParams.put("result", "failure");
            statParams.put("firmwareSize", fileSize);
            statParams.put("firmwareVersion", firmVer);
            statParams.put("errorMsg", statMsg);
            MeshLogReporter.reportEvent(BleConfigKeys.OtaConstants.OTA_EVENT_ID, statParams);
        } else {
            L.e(TAG, "otaStatFail: devId not match oldId = " + this.devId + ", nowId = " + devId);
        }
    }

    public static class InstanceHolder {
        public static final OtaStatHelper INSTANCE = new OtaStatHelper();
    }
}
