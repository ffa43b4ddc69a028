package com.tuya.smart.interior.event;

/**
 * Event-bus subscriber of {@link ZigbeeSubDevDpUpdateEventModel}.
 */
public interface ZigbeeSubDevDpUpdateEvent {
    /**
     * Called with each posted batch of dps from a sub-device.
     */
    void onEventMainThread(ZigbeeSubDevDpUpdateEventModel model);
}
