package com.tuya.smart.interior.event;

/**
 * Subscribers to a BLE device's link going up or down (posted on the SDK event bus).
 */
public interface BLELinkEvent {
    /**
     * Receives a model naming the device and whether its link is up.
     */
    void onEvent(BLELinkEventModel model);
}
