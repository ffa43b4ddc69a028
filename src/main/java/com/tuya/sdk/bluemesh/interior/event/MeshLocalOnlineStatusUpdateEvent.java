package com.tuya.sdk.bluemesh.interior.event;

/**
 * Event-bus subscriber of {@link MeshLocalOnlineStatusUpdateEventModel}.
 */
public interface MeshLocalOnlineStatusUpdateEvent {
    /**
     * Handles one online and offline report for the mesh named by the model's meshId.
     */
    void onEvent(MeshLocalOnlineStatusUpdateEventModel model);
}
