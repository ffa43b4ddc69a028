/*
 * Reports unbind status as true only for a first payload byte of 0. A missing byte throws, is
 * printed, and leaves success unset.
 */
package com.tuya.sdk.ble.core.packet.bean;

/**
 * 解除绑定 0x0005
 */

public class UnbindRep extends Reps {

    @Override
    public void parseRep(byte[] data) {
        try {
            int status = data[0] & 0xff;
            this.status = status == 0;
            success = true;
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public boolean status;
}
