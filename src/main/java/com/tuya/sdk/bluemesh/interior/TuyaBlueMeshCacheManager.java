/*
 * Hands out the shared MeshCache singleton and forwards teardown to that same instance.
 */
package com.tuya.sdk.bluemesh.interior;

public class TuyaBlueMeshCacheManager {

    public static IMeshCache getMeshInstance() {

        return MeshCache.getInstance();
    }

    public static void onDestroy() {
        MeshCache.getInstance().onDestroy();
    }
}
