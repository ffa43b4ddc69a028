package com.tuya.smart.interior.event;

/**
 * Event-bus subscriber of {@link DeviceUpdateEventModel}.
 */
public interface DeviceUpdateEvent {
    /**
     * Called with each posted device update; mode tells added from changed.
     */
    void onEventMainThread(DeviceUpdateEventModel model);
}
