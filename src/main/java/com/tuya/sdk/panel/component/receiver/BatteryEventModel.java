package com.tuya.sdk.panel.component.receiver;

/**
 * The battery level in percent and whether the phone is charging.
 */
public class BatteryEventModel {
    private int percent;
    private boolean charge;

    /**
     * Defaults: 0 percent, not charging.
     */
    public BatteryEventModel() {
    }

    public BatteryEventModel(int percent, boolean charge) {
        this.percent = percent;
        this.charge = charge;
    }

    public int getPercent() {
        return percent;
    }

    public boolean isCharge() {
        return charge;
    }
}
