package com.tuya.smart.interior.event;

/**
 * Subscriber of DevUpdateEventModel on the event bus.
 */
public interface DevUpdateEvent {
    /**
     * EventBus calls this on the main thread because of the onEventMainThread name.
     */
    void onEventMainThread(DevUpdateEventModel model);
}
