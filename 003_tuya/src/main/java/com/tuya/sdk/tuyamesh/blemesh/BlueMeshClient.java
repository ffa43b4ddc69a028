package com.tuya.sdk.tuyamesh.blemesh;

import com.tuya.sdk.blelib.BluetoothClient;
import com.tuya.sdk.bluemesh.local.TuyaMeshLocalSdk;

public class BlueMeshClient {
    public static BlueMeshClient getInstance() {
        return ourInstance;
    }

    private static final BlueMeshClient ourInstance = new BlueMeshClient();

    private BluetoothClient mClient;

    private BlueMeshClient() {
        mClient = new BluetoothClient(TuyaMeshLocalSdk.getApplication());
    }

    public BluetoothClient getClient() {
        return mClient;
    }

    public void disconnect(String mac) {
        mClient.disconnect(mac);
    }
}
