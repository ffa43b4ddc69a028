/*
 * Keeps a set of geofence ids in memory and in preferences under one key, and rewrites the stored
 * set after every change. On construction it loads the stored set, then empties it when the
 * estimated boot time has moved by more than five seconds, because the ids would then refer to
 * registrations made before a reboot.
 */
package com.tuya.sdk.geofence;

import android.os.SystemClock;

import androidx.annotation.Keep;

import com.tuya.smart.android.base.utils.PreferencesUtil;

import java.util.HashSet;

@Keep
public abstract class BaseTuyaGeoFence {

    public static final int REBOOT_INTERVALS_TIME = 5000;
    public HashSet<String> mGeoFenceIds;

    public BaseTuyaGeoFence() {
        mGeoFenceIds = PreferencesUtil.getStringSet("key_geofence_ids");
        if(isReboot()) {
            clearLocalGeoFenceIds();
        }
    }

    /**
     * Boot time is the wall clock minus the time since boot. For example, 1,000,000 ms now with
     * 200,000 ms elapsed gives 800,000; against a stored 790,000 the gap is 10,000, which is over
     * 5000, so it counts as a reboot. Each call saves the new value.
     */
    private boolean isReboot() {
        long oldStartTime = PreferencesUtil.getLong("key_start_time");
        long currentStartTime = System.currentTimeMillis() - SystemClock.elapsedRealtime();
        PreferencesUtil.set("key_start_time", currentStartTime);
        return currentStartTime - oldStartTime > REBOOT_INTERVALS_TIME;
    }

    public void clearLocalGeoFenceIds() {
        mGeoFenceIds.clear();
        PreferencesUtil.set("key_geofence_ids", new HashSet<String>());
    }

    public void removeGeoFenceByLocal(String fenceId) {
        mGeoFenceIds.remove(fenceId);
        PreferencesUtil.set("key_geofence_ids", mGeoFenceIds);
    }

    public void addGeoFenceByLocal(String fenceId) {
        mGeoFenceIds.add(fenceId);
        PreferencesUtil.set("key_geofence_ids", mGeoFenceIds);
    }

    public boolean isExistGeoFenceByLocal(String fenceId) {
        return mGeoFenceIds.contains(fenceId);
    }

    /**
     * Returns the field itself, so changes made through it are not written to preferences.
     */
    public HashSet<String> getGeoFenceIds() {
        return mGeoFenceIds;
    }

}
