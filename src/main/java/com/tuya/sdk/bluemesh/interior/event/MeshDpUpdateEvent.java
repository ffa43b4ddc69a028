package com.tuya.sdk.bluemesh.interior.event;

/**
 * Event-bus subscriber of {@link MeshDpUpdateEventModel}.
 */
public interface MeshDpUpdateEvent {
    void onEventMainThread(MeshDpUpdateEventModel model);
}
