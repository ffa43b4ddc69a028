package com.tuya.sdk.tuyamesh.blemesh;

import com.tuya.sdk.blelib.BluetoothClient;
import com.tuya.sdk.bluetooth.BluetoothClientHolder;

public class BlueMeshClient {
    public static BlueMeshClient getInstance() {
        return ourInstance;
    }

    private static final BlueMeshClient ourInstance = new BlueMeshClient();

    private BluetoothClient mClient;

    private BlueMeshClient() {
        // One BLE client for the mesh stacks: the bluetooth package's classes reach it through
        // BluetoothClientHolder, so both see the same connections.
        mClient = BluetoothClientHolder.getInstance().getBluetoothClient();
    }

    public BluetoothClient getClient() {
        return mClient;
    }

    public void disconnect(String mac) {
        mClient.disconnect(mac);
    }
}
