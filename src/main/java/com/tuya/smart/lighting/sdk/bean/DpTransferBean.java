/*
 * Holds one string list in a field named switch_led, matching the switch dp code as a JSON key, so
 * mapping by field name keeps the underscore.
 */
package com.tuya.smart.lighting.sdk.bean;

import java.util.List;

public class DpTransferBean {
    /**
     * Null until set; nothing here initialises it.
     */
    public List<String> switch_led;

    public List<String> getSwitch_led() {
        return switch_led;
    }

    public void setSwitch_led(List<String> switch_led) {
        this.switch_led = switch_led;
    }
}
