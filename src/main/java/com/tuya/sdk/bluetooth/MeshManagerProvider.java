/*
 * getMeshManager returns the same BleManagerImpl, built with the SDK application, on every call.
 * The holder class creates it on first use, and JVM class initialization keeps that creation to
 * one thread.
 */
package com.tuya.sdk.bluetooth;

import com.tuya.smart.sdk.TuyaSdk;

public class MeshManagerProvider {

    public BleManagerImpl meshManager;
    public MeshManagerProvider(){
        meshManager = new BleManagerImpl(TuyaSdk.getApplication());
    }
    public static class SingletonHolder{
        public static final MeshManagerProvider INSTANCE = new MeshManagerProvider();
        public static MeshManagerProvider getInstance(){
            return INSTANCE;
        }
    }

    public static BleManagerImpl getMeshManager(){
        return SingletonHolder.getInstance().meshManager;
    }
}
