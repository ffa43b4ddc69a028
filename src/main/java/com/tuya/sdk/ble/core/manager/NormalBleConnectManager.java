/*
 * Wraps BleClient's connect manager for plain BLE links. connectBleDevice opens a link with fixed
 * retry and timeout options and reports the outcome as a boolean. Two shared listeners fan
 * lower-level events out to callers: per-address connection status goes through responseHashMap,
 * and Bluetooth on/off changes go to every listener in changedListenerList. Registering fills
 * these collections and attaches the shared listener to BleClient. Unregistering removes the
 * entries, and the Bluetooth listener is detached from BleClient only once the list becomes empty.
 */
package com.tuya.sdk.ble.core.manager;

import com.tuya.sdk.blelib.connect.listener.BleConnectStatusListener;
import com.tuya.sdk.blelib.connect.listener.BluetoothStateListener;
import com.tuya.sdk.blelib.connect.options.BleConnectOptions;
import com.tuya.sdk.blelib.connect.response.BleConnectResponse;
import com.tuya.sdk.blelib.model.BleGattProfile;
import com.tuya.sdk.bluetooth.BleClient;
import com.tuya.smart.android.ble.api.BluetoothStateChangedListener;
import com.tuya.smart.android.ble.api.LeConnectResponse;
import com.tuya.smart.android.ble.api.LeConnectStatusResponse;

import java.util.HashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public enum NormalBleConnectManager {
    INSTANCE;

    NormalBleConnectManager() {
    }

    /**
     * Holds at most one status response per address; registering a second response for the same
     * address replaces the first.
     */
    public HashMap<String, LeConnectStatusResponse> responseHashMap = new HashMap<>();
    /**
     * Copy-on-write list, so the loop in bluetoothStateListener is not disturbed when listeners
     * are added or removed during dispatch.
     */
    public CopyOnWriteArrayList<BluetoothStateChangedListener> changedListenerList = new CopyOnWriteArrayList<>();
    public BleConnectStatusListener bleConnectStatusListener = new BleConnectStatusListener() {
        @Override
        public void onConnectStatusChanged(String address, int status) {
            // Events for addresses that have no registered response are dropped.
            LeConnectStatusResponse response = responseHashMap.get(address);
            if (response != null) {
                response.onConnectStatusChanged(address, status);
            }
        }
    };
    public BluetoothStateListener bluetoothStateListener = new BluetoothStateListener() {
        @Override
        public void onBluetoothStateChanged(boolean openOrClosed) {
            for (BluetoothStateChangedListener listener : changedListenerList) {
                listener.onBluetoothStateChanged(openOrClosed);
            }
        }
    };

    public void connectBleDevice(final String deviceAddress, final LeConnectResponse connectResponse) {
        // Sets up to 3 connect retries with a 10000 timeout and up to 3 service-discovery retries
        // with a 5000 timeout, as BleConnectOptions interprets these values.
        BleConnectOptions options = new BleConnectOptions.Builder()
                .setConnectRetry(3)
                .setConnectTimeout(10000)
                .setServiceDiscoverRetry(3)
                .setServiceDiscoverTimeout(5000).build();
        BleClient.getInstance().getConnectManager().connect(deviceAddress, options, new BleConnectResponse() {

            @Override
            public void onResponse(int code, Object data) {
                handleConnectResult(code, (BleGattProfile) data);
            }

            public void handleConnectResult(final int code, BleGattProfile data) {
                // code 0 means the connection succeeded
                connectResponse.onConnnectResult(deviceAddress, code == 0);
            }
        });
    }

    public void registerBleConnectStatus(String devAddress, LeConnectStatusResponse response) {
        // The same shared listener serves every address; it finds the right caller through this
        // map, so the map entry must be in place before events arrive.
        responseHashMap.put(devAddress, response);
        BleClient.getInstance().getConnectManager().registerConnectStatusListener(devAddress, bleConnectStatusListener);
    }

    public void unregisterBleConnectStatus(String devAddress) {
        responseHashMap.remove(devAddress);
        BleClient.getInstance().getConnectManager().unregisterConnectStatusListener(devAddress, bleConnectStatusListener);
    }

    public void disconnectBleDevice(final String devAddress) {
        BleClient.getInstance().getConnectManager().disconnect(devAddress);
    }

    public void registerBluetoothStateListener(BluetoothStateChangedListener listener) {
        // The contains check stops a listener from being added twice, but the shared listener is
        // registered with BleClient again on every call.
        if (!changedListenerList.contains(listener)) changedListenerList.add(listener);
        BleClient.getInstance().getConnectManager().registerBluetoothStateListener(bluetoothStateListener);
    }

    public void unregisterBluetoothStateListener(BluetoothStateChangedListener listener) {
        // A null listener is ignored rather than passed to remove.
        if (listener == null) return;
        changedListenerList.remove(listener);
        // Only the removal of the last listener detaches the shared listener, so the listeners
        // that remain keep receiving state changes.
        if (changedListenerList.size() == 0)
            BleClient.getInstance().getConnectManager().unregisterBluetoothStateListener(bluetoothStateListener);
    }
}
