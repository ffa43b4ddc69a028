package com.tuya.sdk.bluemesh.interior.event;

/**
 * Event-bus subscriber of {@link MeshDeviceRelationUpdateEventModel}.
 */
public interface MeshDeviceRelationUpdateEvent {
    void onEventMainThread(MeshDeviceRelationUpdateEventModel model);
}
