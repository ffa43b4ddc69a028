/*
 * Collects one beacon-configuration statistics record at a time in a single shared instance and
 * passes it to MeshLogReporter when the configuration for the matching device ends. startConfig
 * has to run first: it empties the shared map, stores the device id, and records the fixed type
 * and the start time. configStatSuccess or configStatFailure then add the result fields and
 * report, but only if their device id equals the stored one; otherwise they log the mismatch and
 * report nothing. All three methods are synchronized on the one instance, so a start for a new
 * device cannot interleave with a report for the previous one.
 */
package com.tuya.sdk.bluetooth;

import android.text.TextUtils;

import com.tuya.smart.android.common.utils.L;

import java.util.HashMap;

public class BeaconStatTracker {
    public static final String LOG_TAG = "BeaconStatHelper";
    /**
     * Returns the single instance, which is built lazily: the JVM initializes the holder class on
     * first access, and that initialization is thread-safe without explicit locking.
     */
    public static BeaconStatTracker getInstance(){
        return BeaconStatTracker.InstanceHolder.INSTANCE;
    }
    public static class InstanceHolder{
        public static final BeaconStatTracker INSTANCE = new BeaconStatTracker();
    }
    /**
     * Shared, mutable record for the configuration in progress. Only startConfig clears it, so
     * fields written by an earlier report stay until the next start.
     */
    public HashMap<String, Object> statParams = new HashMap<>();
    /**
     * Device id that the current record belongs to. It is null until startConfig runs, and
     * TextUtils.equals treats two nulls as equal.
     */
    public String currentDevId;


    public synchronized void startConfig(String devId){
        // Clearing first drops result, step, errorMsg or pid left over from the previous device.
        statParams.clear();
        currentDevId = devId;
        statParams.put("type","ble_config_beacon");
        statParams.put("beginTime",System.currentTimeMillis());
    }

    public synchronized void configStatSuccess(String devId,String pid){
        // The null-safe comparison means a null devId matches only when startConfig has never run
        // or was itself given null.
        if (TextUtils.equals(devId, currentDevId)){
            statParams.put("result", "success");
            statParams.put("uuid",devId);
            statParams.put("pid", pid);
            statParams.put("endTime", System.currentTimeMillis());
            // The same map instance is reported and is not cleared afterwards. A repeated success
            // call for the same device therefore reports again, with a new endTime.
            MeshLogReporter.reportEvent("a5edb7fb59a6b10ff6959150ddf73388", statParams);
        }else{
            L.e(LOG_TAG, "configStatSuccess: devId not match oldUuid = " + currentDevId + ", nowUuid= " + devId);
        }
    }

    public synchronized void configStatFailure(String devId, String pid, int code){
        if (TextUtils.equals(devId, currentDevId)){
            String step = "";
            String errorMsg = "";
            // Maps the numeric code to a step name and an error label. For example, 114 gives step
            // "beacon_already_bind". An unlisted code such as 999 gives step "unknown code 999"
            // and errorMsg "unknown msg".
            switch (code){
                case 105:
                    step = "beacon_active_failure";
                    errorMsg = "TUYA_BEACON_ACTIVE_FAILURE";
                    break;
                case 116:
                    step = "beacon_get_devinfo_failure";
                    errorMsg = "TUYA_BEACON_GET_DEVINFO_FAILURE";
                    break;
                case 205501:
                    step = "issue_beacon_key_failure";
                    errorMsg = "TUYA_ISSUE_BEACON_KEY_FAILURE";
                    break;
                case 124:
                    step = "beacon_guest_not_support_bind";
                    errorMsg = "TUYA_BEACON_GUEST_ALREADY_BIND";
                    break;
                case 114:
                    step = "beacon_already_bind";
                    errorMsg = "TUYA_BEACON_ALREADY_BIND";
                    break;
                case 113:
                    step = "beacon_config_cancel";
                    errorMsg = "TUYA_BEACON_CONFIG_CANCEL";
                    break;
                default:
                    step = "unknown code " + code;
                    errorMsg = "unknown msg";
                    break;
            }
            statParams.put("endTime", System.currentTimeMillis());
            statParams.put("uuid",devId);
            // pid is written only when it is non-empty. A null or empty pid leaves whatever pid
            // the record already holds, or none.
            if (!TextUtils.isEmpty(pid)){
                statParams.put("pid", pid);
            }
            statParams.put("result", "failure");
            statParams.put("step",step);
            statParams.put("errorMsg", errorMsg);
            MeshLogReporter.reportEvent("a5edb7fb59a6b10ff6959150ddf73388", statParams);
        }else{
            L.e(LOG_TAG, "configStatSuccess: devId not match oldId = " + currentDevId + ", nowId = " + devId);
        }
    }
}
