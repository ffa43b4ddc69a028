package com.tuya.sdk.device.event;

/**
 * Event-bus subscriber of LAN gateway updates.
 */
public interface HgwUpdateEvent {
    /**
     * The method name follows the event bus convention for delivery on the main thread.
     */
    void onEventMainThread(HgwUpdateEventModel event);
}
