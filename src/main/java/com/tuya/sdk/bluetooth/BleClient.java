package com.tuya.sdk.bluetooth;

import com.tuya.sdk.blelib.BluetoothClient;

/**
 * The BLE client under the names this version's callers use: every getter gives the one
 * BluetoothClient that BluetoothClientHolder keeps.
 */
public class BleClient {
    private static final BleClient INSTANCE = new BleClient();

    public static BleClient getInstance() {
        return INSTANCE;
    }

    /**
     * Looked up on every call, so this always gives whatever client the holder keeps at that
     * moment.
     */
    public BluetoothClient getClient() {
        return BluetoothClientHolder.getInstance().getBluetoothClient();
    }

    /**
     * getConnectManager, getConnector and getOperator all give the same client as getClient.
     */
    public BluetoothClient getConnectManager() {
        return getClient();
    }

    public BluetoothClient getConnector() {
        return getClient();
    }

    public BluetoothClient getOperator() {
        return getClient();
    }
}
