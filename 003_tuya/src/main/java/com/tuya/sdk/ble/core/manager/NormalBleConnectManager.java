/*
 * Singleton that opens and closes BLE connections through the shared Bluetooth client and forwards
 * connection-status changes to callers. connectBleDevice reports a single success or failure per
 * attempt to its callback. For status updates, registerBleConnectStatus stores a response per
 * address and attaches the one shared listener, which looks the address up in the map on every
 * change; unregisterBleConnectStatus removes both.
 */
package com.tuya.sdk.ble.core.manager;

import com.tuya.sdk.blelib.connect.listener.BleConnectStatusListener;
import com.tuya.sdk.blelib.connect.options.BleConnectOptions;
import com.tuya.sdk.blelib.connect.response.BleConnectResponse;
import com.tuya.sdk.blelib.model.BleGattProfile;
import com.tuya.sdk.bluetooth.BluetoothClientHolder;
import com.tuya.smart.android.ble.api.LeConnectResponse;
import com.tuya.smart.android.ble.api.LeConnectStatusResponse;

import java.util.HashMap;

public enum NormalBleConnectManager {
    INSTANCE;
    /**
     * Keyed by device address, holding at most one status response per address; a new registration
     * for the same address replaces the old one.
     */
    public HashMap<String, LeConnectStatusResponse> responseHashMap;

    private NormalBleConnectManager() {
        responseHashMap = new HashMap<>();
    }

    /**
     * The options allow up to 3 connect retries with a 10000 ms timeout, and up to 3
     * service-discovery retries with a 5000 ms timeout; the result reaches the callback only
     * through notifyConnectResult.
     */
    public void connectBleDevice(final String address, final LeConnectResponse callback) {
        //设置连接参数
        BleConnectOptions options = new BleConnectOptions.Builder()
                //设置连接重试次数
                .setConnectRetry(3)
                //设置连接超时时间
                .setConnectTimeout(10000)
                //设置发现服务重试次数
                .setServiceDiscoverRetry(3)
                //设置发现服务超时时间
                .setServiceDiscoverTimeout(5000)
                .build();

        BluetoothClientHolder.getInstance().getBluetoothClient().connect(address, options, new BleConnectResponse() {
            @Override
            public void onResponse(int code, BleGattProfile data) {
                notifyConnectResult(code, data);
            }

            // The GATT profile is dropped; the callback gets just the address and a boolean.
            public void notifyConnectResult(int code, BleGattProfile data) {
                // code 0 means the connection succeeded
                callback.onConnnectResult(address, code == 0);
            }
        });
    }

    /**
     * One listener instance serves every address, so routing depends on the map entry for the
     * reporting address; changes for addresses with no entry are ignored.
     */
    public BleConnectStatusListener bleConnectStatusListener = new BleConnectStatusListener() {

        @Override
        public void onConnectStatusChanged(String address, int status) {
            LeConnectStatusResponse leConnectStatusResponse = responseHashMap.get(address);
            if (leConnectStatusResponse != null) {
                leConnectStatusResponse.onConnectStatusChanged(address, status);
            }
        }
    };

    /**
     * The map entry is stored before the listener is attached, so a status change that arrives
     * right after registration already finds its response.
     */
    public void registerBleConnectStatus(String address, LeConnectStatusResponse leConnectStatusResponse) {
        responseHashMap.put(address, leConnectStatusResponse);
        BluetoothClientHolder.getInstance().getBluetoothClient().registerConnectStatusListener(address, bleConnectStatusListener);
    }

    /**
     * Removes the map entry first, so a status change that arrives while the listener is being
     * detached finds no response and is dropped.
     */
    public void unregisterBleConnectStatus(String address) {
        responseHashMap.remove(address);
        BluetoothClientHolder.getInstance().getBluetoothClient().unregisterConnectStatusListener(address, bleConnectStatusListener);
    }

    /**
     * Only asks the client to disconnect; any status registration for the address stays in place
     * until unregisterBleConnectStatus is called.
     */
    public void disconnectBleDevice(String address) {
        BluetoothClientHolder.getInstance().getBluetoothClient().disconnect(address);

    }
}
