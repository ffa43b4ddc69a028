/*
 * Accepts any payload, even empty, ignores its content and marks success.
 */
package com.tuya.sdk.ble.core.packet.bean;

/**
 * time1-req 0x8011
 */

public class Time1ReqRep extends Reps {
    @Override
    public void parseRep(byte[] data) {
        success = true;
    }
}
