/*
 * Static entry point that hands out the shared SigMeshManagerImpl instance and triggers its
 * onDestroy cleanup.
 */
package com.tuya.sdk.bluetooth;

/**
 * bluetooth net interface class
 */
public class SigMeshManagerFacade {

    public static SigMeshManager getManager() {
        return SigMeshManagerImpl.getInstance();
    }

    public static void destroy(){
        SigMeshManagerImpl.getInstance().onDestroy();
    }

}
