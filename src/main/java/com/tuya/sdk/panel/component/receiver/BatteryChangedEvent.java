/*
 * Callback contract that receives a battery-change model through a single onEvent call.
 */
package com.tuya.sdk.panel.component.receiver;

public interface BatteryChangedEvent {

    void onEvent(BatteryEventModel model);

}
