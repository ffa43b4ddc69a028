/*
 * Checked exception carrying only a message, with no cause or error code.
 */
package com.tuya.sdk.ble.core.exception;

/**
 * write data exception
 */
public class BleWriteException extends Exception {

    public BleWriteException(String name) {
        super(name);
    }
}
