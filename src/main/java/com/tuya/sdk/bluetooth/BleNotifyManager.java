/*
 * Enables notifications on one characteristic of a device through the shared BLE client and
 * forwards each notified value to the given data sink.
 */
package com.tuya.sdk.bluetooth;

import com.tuya.sdk.blelib.connect.response.BleNotifyResponse;

import java.util.UUID;

/**
 * Turns on a characteristic's notifications and hands each notified value to the device's data
 * sink.
 */
public class BleNotifyManager {
    private static final BleNotifyManager INSTANCE = new BleNotifyManager();

    public static BleNotifyManager getInstance() {
        return INSTANCE;
    }

    public void enableNotify(final ActivationCommands device, String mac, UUID service, UUID characteristic,
                             final NotifyCallback callback) {
        BluetoothClientHolder.getInstance().getBluetoothClient().notify(mac, service, characteristic, new BleNotifyResponse() {
            @Override
            public void onResponse(int code) {
                // The code of the enable request, not of any notified value, goes to the callback.
                callback.onNotify(code);
            }

            @Override
            public void onNotify(UUID service, UUID character, byte[] value) {
                // With a null device notifications are still enabled, but their values are
                // dropped.
                if (device != null) {
                    device.onDataReceived(service, character, value);
                }
            }
        });
    }
}
