package com.tuya.smart.interior.event;

/**
 * Event-bus subscriber of {@link SubDeviceRelationUpdateEventModel}.
 */
public interface SubDeviceRelationUpdateEvent {
    /**
     * Called with each posted change of one sub-device's relation.
     */
    void onEventMainThread(SubDeviceRelationUpdateEventModel model);
}
