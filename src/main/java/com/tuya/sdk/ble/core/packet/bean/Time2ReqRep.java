/*
 * Accepts any payload, even empty, ignores its content and marks success.
 */
package com.tuya.sdk.ble.core.packet.bean;

/**
 * time2-req 0x8012
 */

public class Time2ReqRep extends Reps {
    @Override
    public void parseRep(byte[] data) {
        success = true;
    }
}
