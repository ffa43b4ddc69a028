package com.tuya.sdk.ble.service.exception;

/**
 * Checked exception carrying only a message; callers must catch or declare it.
 */
public class BleAccessException extends java.lang.Exception {
    public BleAccessException(String message) {
        super(message);
    }
}
