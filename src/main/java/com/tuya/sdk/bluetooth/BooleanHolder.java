/*
 * Holds one public mutable boolean, readable directly or through getEnabled.
 */
package com.tuya.sdk.bluetooth;

public class BooleanHolder {
    public boolean enabled;

    public BooleanHolder(boolean isEnable) {
        this.enabled = isEnable;
    }

    public boolean getEnabled() {
        return enabled;
    }
}
