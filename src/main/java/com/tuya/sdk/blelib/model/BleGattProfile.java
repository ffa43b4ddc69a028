/*
 * Builds its own service list once, in the constructor, keeping from the platform objects only
 * each service UUID and each characteristic's UUID and properties; later lookups search that list.
 */
package com.tuya.sdk.blelib.model;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * The services a connected device offers, as discovered over GATT.
 */
public class BleGattProfile {
    private final List<BleGattService> services = new ArrayList<>();

    public BleGattProfile(List<BluetoothGattService> gattServices) {
        for (BluetoothGattService s : gattServices) {
            List<BleGattCharacter> characters = new ArrayList<>();
            for (BluetoothGattCharacteristic c : s.getCharacteristics()) {
                characters.add(new BleGattCharacter(c.getUuid(), c.getProperties()));
            }
            services.add(new BleGattService(s.getUuid(), characters));
        }
    }

    public List<BleGattService> getServices() {
        // Returns the live list, so changes made by a caller show up in this profile.
        return services;
    }

    /**
     * Linear search that returns the first service whose UUID equals the argument, or null when
     * none does.
     */
    public BleGattService getService(UUID uuid) {
        for (BleGattService s : services) {
            if (s.getUUID().equals(uuid)) {
                return s;
            }
        }
        return null;
    }
}
