/*
 * Checked exception for BLE connection failures, carrying only a message.
 */
package com.tuya.sdk.ble.core.exception;

public class BleConnectionException extends Exception {

    public BleConnectionException(String name) {
        super(name);
    }
}
