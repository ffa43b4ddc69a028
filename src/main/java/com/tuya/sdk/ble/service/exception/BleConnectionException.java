package com.tuya.sdk.ble.service.exception;

/**
 * Checked exception carrying only a message; callers must catch or declare it.
 */
public class BleConnectionException extends java.lang.Exception {
    public BleConnectionException(String message) {
        super(message);
    }
}
