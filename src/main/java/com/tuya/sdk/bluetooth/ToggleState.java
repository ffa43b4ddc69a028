/*
 * Mutable holder for a single on/off flag, false until set.
 */
package com.tuya.sdk.bluetooth;

public class ToggleState {
    /**
     * 开关状态
     */
    public boolean enabled;
}
