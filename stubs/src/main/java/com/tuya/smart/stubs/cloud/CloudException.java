/*
 * Part of the cloud stand-in (see CloudServer): an error answer, success:false with a code.
 */
package com.tuya.smart.stubs.cloud;

public class CloudException extends Exception {
    private final String code;

    public CloudException(String code, String message) {
        super(message);
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
