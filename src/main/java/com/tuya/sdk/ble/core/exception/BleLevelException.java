/*
 * Checked exception carrying only a message, with no cause or error code.
 */
package com.tuya.sdk.ble.core.exception;

/**
 * connect level exception
 */
public class BleLevelException extends Exception {

    public BleLevelException(String name) {
        super(name);
    }
}
