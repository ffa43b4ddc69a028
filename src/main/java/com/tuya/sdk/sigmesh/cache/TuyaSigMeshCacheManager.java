/*
 * Static entry points that expose and tear down the shared SigMeshCache singleton.
 */
package com.tuya.sdk.sigmesh.cache;

public class TuyaSigMeshCacheManager {

    public static ISigMeshCache getSigMeshInstance(){
        return SigMeshCache.getInstance();
    }

    public static void onDestroy(){
        SigMeshCache.getInstance().onDestroy();
    }
}
