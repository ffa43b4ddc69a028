package com.tuya.sdk.bluemesh.interior.event;

/**
 * Event-bus subscriber of {@link MeshOnlineStatusUpdateEventModel}.
 */
public interface MeshOnlineStatusUpdateEvent {
    /**
     * Handles one report of nodes going online or offline in a mesh.
     */
    void onEventMainThread(MeshOnlineStatusUpdateEventModel model);
}
