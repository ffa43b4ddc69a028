package com.tuya.sdk.ble.service.exception;

/**
 * Checked exception carrying only a message; callers must catch or declare it.
 */
public class BleWriteException extends java.lang.Exception {
    public BleWriteException(String message) {
        super(message);
    }
}
