/*
 * Static entry points that expose the singleton mesh store and clear its cache.
 */
package com.tuya.sdk.bluetooth;

public class BlueMeshManager {
    public static BlueMeshStore getStore() {
        return BlueMeshStoreImpl.getInstance();
    }

    public static void destroy() {
        BlueMeshStoreImpl.getInstance().onDestroy();
    }
}
