package com.tuya.sdk.hardware;

import com.tuya.sdk.core.PluginManager;
import com.tuya.smart.android.common.utils.L;
import com.tuya.smart.interior.api.ITuyaHomePlugin;

/**
 * Files a newly paired device under its home.
 */
public class MeshRegistry {
    public static final String TAG = "MeshRegistry";

    /**
     * Adds the device to the home's device list in the home cache.
     */
    public static void register(long homeId, String devId) {
        ITuyaHomePlugin homePlugin = PluginManager.service(ITuyaHomePlugin.class);
        // Without the home plugin or its relation instance, the device is not filed and the caller
        // is not told.
        if (homePlugin == null || homePlugin.getRelationInstance() == null) {
            L.d(TAG, "homePlugin is null");
            return;
        }
        homePlugin.getRelationInstance().addDevToHome(homeId, devId);
    }

    /**
     * A mesh gateway found by EZ pairing: the cloud keeps its mesh, so only its arrival is logged.
     */
    public static void bindMesh(String meshId, String gwId) {
        L.d(TAG, "mesh gateway " + gwId + " of mesh " + meshId + " is online");
    }
}
