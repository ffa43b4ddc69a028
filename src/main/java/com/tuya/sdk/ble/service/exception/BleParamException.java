package com.tuya.sdk.ble.service.exception;

/**
 * Checked exception carrying only a message; callers must catch or declare it.
 */
public class BleParamException extends java.lang.Exception {
    public BleParamException(String message) {
        super(message);
    }
}
